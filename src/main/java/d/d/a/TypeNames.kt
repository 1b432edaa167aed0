/*
 * Declares KotlinPoet ClassName constants for Kotlin's built-in, collection, array and unsigned
 * types, plus asTypeName extensions that turn a KClass, a reflection Type or an
 * annotation-processing TypeMirror into a KotlinPoet TypeName. Each constant is built once, when
 * the file's class is initialized, and is shared by all callers. Every constant except UNIT,
 * MAP_ENTRY, MUTABLE_MAP_ENTRY, STAR and W is built from a package and a simple name. The Type and
 * TypeMirror converters call KotlinPoet's TypeName.get directly.
 */
package d.d.a

import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.Dynamic
import com.squareup.kotlinpoet.TypeName
import com.squareup.kotlinpoet.WildcardTypeName
import com.squareup.kotlinpoet.asClassName
import java.lang.reflect.Type
import java.util.LinkedHashMap
import javax.lang.model.type.TypeMirror
import kotlin.reflect.KClass

@JvmField
val ANY: ClassName = ClassName("kotlin", "Any")
@JvmField
val ARRAY: ClassName = ClassName("kotlin", "Array")
/**
 * Built from Unit::class through asClassName, unlike its neighbours, which use package and name strings.
 */
@JvmField
val UNIT: ClassName = Unit::class.asClassName()
@JvmField
val BOOLEAN: ClassName = ClassName("kotlin", "Boolean")
@JvmField
val BYTE: ClassName = ClassName("kotlin", "Byte")
@JvmField
val SHORT: ClassName = ClassName("kotlin", "Short")
@JvmField
val INT: ClassName = ClassName("kotlin", "Int")
@JvmField
val LONG: ClassName = ClassName("kotlin", "Long")
@JvmField
val CHAR: ClassName = ClassName("kotlin", "Char")
@JvmField
val FLOAT: ClassName = ClassName("kotlin", "Float")
@JvmField
val DOUBLE: ClassName = ClassName("kotlin", "Double")
@JvmField
val STRING: ClassName = ClassName("kotlin", "String")
@JvmField
val CHAR_SEQUENCE: ClassName = ClassName("kotlin", "CharSequence")
@JvmField
val COMPARABLE: ClassName = ClassName("kotlin", "Comparable")
@JvmField
val THROWABLE: ClassName = ClassName("kotlin", "Throwable")
@JvmField
val ANNOTATION: ClassName = ClassName("kotlin", "Annotation")
@JvmField
val NOTHING: ClassName = ClassName("kotlin", "Nothing")
@JvmField
val NUMBER: ClassName = ClassName("kotlin", "Number")


@JvmField
val ITERABLE: ClassName = ClassName("kotlin.collections", "Iterable")
@JvmField
val COLLECTION: ClassName = ClassName("kotlin.collections", "Collection")
@JvmField
val LIST: ClassName = ClassName("kotlin.collections", "List")
@JvmField
val SET: ClassName = ClassName("kotlin.collections", "Set")
@JvmField
val MAP: ClassName = ClassName("kotlin.collections", "Map")
/**
 * nestedClass yields kotlin.collections.Map.Entry, so MAP must be initialized first; its place
 * earlier in the file ensures that.
 */
@JvmField
val MAP_ENTRY = MAP.nestedClass("Entry")

@JvmField
val MUTABLE_ITERABLE: ClassName = ClassName("kotlin.collections", "MutableIterable")
@JvmField
val MUTABLE_COLLECTION: ClassName = ClassName("kotlin.collections", "MutableCollection")
@JvmField
val MUTABLE_LIST: ClassName = ClassName("kotlin.collections", "MutableList")
@JvmField
val MUTABLE_SET: ClassName = ClassName("kotlin.collections", "MutableSet")
@JvmField
val MUTABLE_MAP: ClassName = ClassName("kotlin.collections", "MutableMap")
/**
 * Same pattern for MutableMap.Entry, relying on MUTABLE_MAP declared above.
 */
@JvmField
val MUTABLE_MAP_ENTRY = MUTABLE_MAP.nestedClass("Entry")


/**
 * Kotlin's primitive array classes, distinct from ARRAY, which takes a type argument.
 */
@JvmField
val BOOLEAN_ARRAY: ClassName = ClassName("kotlin", "BooleanArray")
@JvmField
val BYTE_ARRAY: ClassName = ClassName("kotlin", "ByteArray")
@JvmField
val CHAR_ARRAY: ClassName = ClassName("kotlin", "CharArray")
@JvmField
val SHORT_ARRAY: ClassName = ClassName("kotlin", "ShortArray")
@JvmField
val INT_ARRAY: ClassName = ClassName("kotlin", "IntArray")
@JvmField
val LONG_ARRAY: ClassName = ClassName("kotlin", "LongArray")
@JvmField
val FLOAT_ARRAY: ClassName = ClassName("kotlin", "FloatArray")
@JvmField
val DOUBLE_ARRAY: ClassName = ClassName("kotlin", "DoubleArray")

@JvmField
val ENUM: ClassName = ClassName("kotlin", "Enum")

/**
 * Unsigned number and unsigned array classes, all in package kotlin.
 */
@JvmField
val U_BYTE: ClassName = ClassName("kotlin", "UByte")
@JvmField
val U_SHORT: ClassName = ClassName("kotlin", "UShort")
@JvmField
val U_INT: ClassName = ClassName("kotlin", "UInt")
@JvmField
val U_LONG: ClassName = ClassName("kotlin", "ULong")
@JvmField
val U_BYTE_ARRAY: ClassName = ClassName("kotlin", "UByteArray")
@JvmField
val U_SHORT_ARRAY: ClassName = ClassName("kotlin", "UShortArray")
@JvmField
val U_INT_ARRAY: ClassName = ClassName("kotlin", "UIntArray")
@JvmField
val U_LONG_ARRAY: ClassName = ClassName("kotlin", "ULongArray")
/** The * type. Used for type variance wildcards like `MutableList<*>` */
@JvmField
val STAR: WildcardTypeName = WildcardTypeName.producerOf(ANY.copy(nullable = true))
/**
 * Holds KotlinPoet's Dynamic object, the type name for Kotlin's dynamic type.
 */
@JvmField
val W: Dynamic = Dynamic


/**
 * Returns a ClassName rather than a general TypeName, since a KClass carries no type arguments.
 */
fun KClass<*>.asTypeName(): ClassName = asClassName()

/** Returns the type name equivalent to this Type. */
fun Type.asTypeName(): TypeName {
    // The suppression allows calling TypeName.get, which is not public in KotlinPoet; a new empty
    // LinkedHashMap is passed on each call, so no entries carry over between conversions.
    @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE") return TypeName.get(this, LinkedHashMap())
}

/**
 * Returns the type name equivalent to this TypeMirror.
 */
fun TypeMirror.asTypeName(): TypeName {
    // Same internal call for TypeMirror, used when converting types seen during annotation
    // processing.
    @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE") return TypeName.get(this, LinkedHashMap())
}
