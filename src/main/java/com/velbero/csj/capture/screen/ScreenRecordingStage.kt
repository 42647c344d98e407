/*
 * Names the steps of a screen recording run, from preparing output and acquiring projection
 * through recorder or encoder setup to writing samples; nothing in this file reads the declared
 * order.
 */
package com.velbero.csj.capture.screen

enum class ScreenRecordingStage {
    PREPARE_OUTPUT,
    REQUEST_CONSENT,
    CHECK_ENVIRONMENT,
    ACQUIRE_PROJECTION,
    READ_DISPLAY,
    CREATE_RECORDER,
    CONFIGURE_MICROPHONE,
    CONFIGURE_RECORDER,
    OPEN_OUTPUT,
    PREPARE_RECORDER,
    CREATE_DISPLAY,
    START_RECORDER,
    /**
     * RECORDING is the running step; the constants after it cover stopping, output checks, service
     * and overlay setup, and encoder or muxer work.
     */
    RECORDING,
    STOP_RECORDER,
    VALIDATE_OUTPUT,
    SYNC_OUTPUT,
    START_SERVICE,
    READ_START_REQUEST,
    PREPARE_NOTIFICATION,
    ENTER_FOREGROUND,
    SHOW_OVERLAY,
    SERVICE_LIFECYCLE,
    SELECT_ENCODERS,
    CONFIGURE_VIDEO_ENCODER,
    CONFIGURE_AUDIO_ENCODER,
    CREATE_MUXER,
    START_ENCODERS,
    WAIT_FIRST_VIDEO,
    DRAIN_ENCODERS,
    WRITE_SAMPLES
}
