/*
 * What MPVLib binds from mpv's older client API and client API 2.0 (mpv 0.35, Debian's libmpv-dev) no longer has:
 * the opengl_cb sub-API, mpv_suspend/resume, mpv_detach_destroy (now mpv_destroy), mpv_event_script_input_dispatch
 * and mpv_stream_cb_info.seek_time_fn. The preset io.mpv.libmpv includes it before <mpv/stream_cb.h>. The removed
 * functions answer as unavailable; mpv_stream_cb_info is mpv's struct with seek_time_fn after its fields (mpv never
 * reads it), and the open callbacks MPVLib registers take it.
 */
#include <mpv/client.h>
#define mpv_stream_cb_info mpv_stream_cb_info_v2
#include <mpv/stream_cb.h>
#undef mpv_stream_cb_info

typedef int64_t (*mpv_stream_cb_seek_time_fn)(void *cookie, int64_t offset);
struct mpv_stream_cb_info { void *cookie; mpv_stream_cb_read_fn read_fn; mpv_stream_cb_seek_fn seek_fn; mpv_stream_cb_size_fn size_fn;
    mpv_stream_cb_close_fn close_fn; mpv_stream_cb_cancel_fn cancel_fn; mpv_stream_cb_seek_time_fn seek_time_fn; };
#define mpv_stream_cb_add_ro(ctx, protocol, user_data, open_fn) \
    mpv_stream_cb_add_ro(ctx, protocol, user_data, (mpv_stream_cb_open_ro_fn) (open_fn))

typedef struct mpv_event_script_input_dispatch { int arg0; const char *type; } mpv_event_script_input_dispatch;
static inline void mpv_suspend(mpv_handle *ctx) {}
static inline void mpv_resume(mpv_handle *ctx) {}
static inline void mpv_detach_destroy(mpv_handle *ctx) { mpv_destroy(ctx); }

typedef enum mpv_sub_api { MPV_SUB_API_OPENGL_CB = 1 } mpv_sub_api;
typedef struct mpv_opengl_cb_context mpv_opengl_cb_context;
typedef struct mpv_opengl_cb_window_pos { int x, y, width, height; } mpv_opengl_cb_window_pos;
typedef struct mpv_opengl_cb_drm_params { int fd, crtc_id, connector_id; } mpv_opengl_cb_drm_params;
typedef void *(*mpv_opengl_cb_get_proc_address_fn)(void *fn_ctx, const char *name);
typedef void (*mpv_opengl_cb_update_fn)(void *cb_ctx);
static inline void *mpv_get_sub_api(mpv_handle *ctx, mpv_sub_api sub_api) { return NULL; }
static inline int mpv_opengl_cb_init_gl(mpv_opengl_cb_context *ctx, const char *exts,
        mpv_opengl_cb_get_proc_address_fn get_proc_address, void *get_proc_address_ctx) { return MPV_ERROR_UNSUPPORTED; }
static inline int mpv_opengl_cb_draw(mpv_opengl_cb_context *ctx, int fbo, int w, int h) { return MPV_ERROR_UNSUPPORTED; }
static inline int mpv_opengl_cb_render(mpv_opengl_cb_context *ctx, int fbo, int vp[4]) { return MPV_ERROR_UNSUPPORTED; }
static inline int mpv_opengl_cb_uninit_gl(mpv_opengl_cb_context *ctx) { return MPV_ERROR_UNSUPPORTED; }
static inline int mpv_opengl_cb_report_flip(mpv_opengl_cb_context *ctx, int64_t time) { return MPV_ERROR_UNSUPPORTED; }
static inline void mpv_opengl_cb_set_update_callback(mpv_opengl_cb_context *ctx, mpv_opengl_cb_update_fn callback,
        void *callback_ctx) {}
