package d.d.a

import java.lang.reflect.Type
import java.util.LinkedHashMap
import javax.lang.model.type.TypeMirror
import kotlin.reflect.KClass

@JvmField
val ANY: b_2 = b_2("kotlin", "Any")
@JvmField
val ARRAY: b_2 = b_2("kotlin", "Array")
/**
 * Built from Unit::class through c_2.b, unlike its neighbours, which use package and name strings.
 */
@JvmField
val UNIT: b_2 = c_2.b(Unit::class)
@JvmField
val BOOLEAN: b_2 = b_2("kotlin", "Boolean")
@JvmField
val BYTE: b_2 = b_2("kotlin", "Byte")
@JvmField
val SHORT: b_2 = b_2("kotlin", "Short")
@JvmField
val INT: b_2 = b_2("kotlin", "Int")
@JvmField
val LONG: b_2 = b_2("kotlin", "Long")
@JvmField
val CHAR: b_2 = b_2("kotlin", "Char")
@JvmField
val FLOAT: b_2 = b_2("kotlin", "Float")
@JvmField
val DOUBLE: b_2 = b_2("kotlin", "Double")
@JvmField
val STRING: b_2 = b_2("kotlin", "String")
@JvmField
val CHAR_SEQUENCE: b_2 = b_2("kotlin", "CharSequence")
@JvmField
val COMPARABLE: b_2 = b_2("kotlin", "Comparable")
@JvmField
val THROWABLE: b_2 = b_2("kotlin", "Throwable")
@JvmField
val ANNOTATION: b_2 = b_2("kotlin", "Annotation")
@JvmField
val NOTHING: b_2 = b_2("kotlin", "Nothing")
@JvmField
val NUMBER: b_2 = b_2("kotlin", "Number")


/**
 * Read-only interfaces; the Mutable* names below are separate types in the same package.
 */
@JvmField
val ITERABLE: b_2 = b_2("kotlin.collections", "Iterable")
@JvmField
val COLLECTION: b_2 = b_2("kotlin.collections", "Collection")
@JvmField
val LIST: b_2 = b_2("kotlin.collections", "List")
@JvmField
val SET: b_2 = b_2("kotlin.collections", "Set")
@JvmField
val MAP: b_2 = b_2("kotlin.collections", "Map")
/**
 * A nested name under MAP, not a top-level class in kotlin.collections.
 */
@JvmField
val MAP_ENTRY = MAP.w("Entry")

@JvmField
val MUTABLE_ITERABLE: b_2 = b_2("kotlin.collections", "MutableIterable")
@JvmField
val MUTABLE_COLLECTION: b_2 = b_2("kotlin.collections", "MutableCollection")
@JvmField
val MUTABLE_LIST: b_2 = b_2("kotlin.collections", "MutableList")
@JvmField
val MUTABLE_SET: b_2 = b_2("kotlin.collections", "MutableSet")
@JvmField
val MUTABLE_MAP: b_2 = b_2("kotlin.collections", "MutableMap")
@JvmField
val MUTABLE_MAP_ENTRY = MUTABLE_MAP.w("Entry")


@JvmField
val BOOLEAN_ARRAY: b_2 = b_2("kotlin", "BooleanArray")
@JvmField
val BYTE_ARRAY: b_2 = b_2("kotlin", "ByteArray")
@JvmField
val CHAR_ARRAY: b_2 = b_2("kotlin", "CharArray")
@JvmField
val SHORT_ARRAY: b_2 = b_2("kotlin", "ShortArray")
@JvmField
val INT_ARRAY: b_2 = b_2("kotlin", "IntArray")
@JvmField
val LONG_ARRAY: b_2 = b_2("kotlin", "LongArray")
@JvmField
val FLOAT_ARRAY: b_2 = b_2("kotlin", "FloatArray")
@JvmField
val DOUBLE_ARRAY: b_2 = b_2("kotlin", "DoubleArray")

@JvmField
val ENUM: b_2 = b_2("kotlin", "Enum")

/**
 * Unsigned types sit in package kotlin, not kotlin.collections.
 */
@JvmField
val U_BYTE: b_2 = b_2("kotlin", "UByte")
@JvmField
val U_SHORT: b_2 = b_2("kotlin", "UShort")
@JvmField
val U_INT: b_2 = b_2("kotlin", "UInt")
@JvmField
val U_LONG: b_2 = b_2("kotlin", "ULong")
@JvmField
val U_BYTE_ARRAY: b_2 = b_2("kotlin", "UByteArray")
@JvmField
val U_SHORT_ARRAY: b_2 = b_2("kotlin", "UShortArray")
@JvmField
val U_INT_ARRAY: b_2 = b_2("kotlin", "UIntArray")
@JvmField
val U_LONG_ARRAY: b_2 = b_2("kotlin", "ULongArray")
/** The * type. Used for type variance wildcards like `MutableList<*>` */
@JvmField
val STAR: e0 = e0.l.b(z.e(ANY, true, null, 2, null))
@JvmField
val W: h_2 = h_2.l


/**
 * Same conversion that UNIT uses.
 */
fun KClass<*>.asTypeName(): b_2 = c_2.b(this)

/** Returns the type name equivalent to this Type. */
fun Type.asTypeName(): z {
    // A fresh map on each call, so separate conversions share no state.
    return z.g.a(this, LinkedHashMap())
}

/**
 * Returns the type name equivalent to this TypeMirror.
 */
fun TypeMirror.asTypeName(): z {
    // A fresh map on each call, so separate conversions share no state.
    return z.g.b(this, LinkedHashMap())
}
