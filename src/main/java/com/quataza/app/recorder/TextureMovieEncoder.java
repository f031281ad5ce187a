package com.quataza.app.recorder;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.quataza.app.fragments.CameraRendererCallback;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Encodes the camera frames of a recording into an H.264 mp4 with MediaCodec and MediaMuxer.
 * <p>
 * The encoder runs on its own thread, with an EGL context shared with the GL thread of the
 * preview, so it can draw the camera's external texture onto the codec's input surface. The
 * renderer starts it with startRecording, hands it each camera frame through setTextureId and
 * frameAvailable, and ends it with stopRecording, which returns once the movie file is complete
 * and the config's CameraRendererCallback.recordingCompleted has been called. While it writes, the
 * encoder reports the size recorded so far through recordingProgress.
 */
public class TextureMovieEncoder implements Runnable {

    protected static final String TAG = "TextureMovieEncoder";

    private static final String MIME_TYPE = "video/avc";

    // Every frame is a key frame, as in imported videos, so the player can seek to any frame.
    private static final int IFRAME_INTERVAL = 0;

    // Bits per pixel per frame; 1280x720 at 30 fps gives 6.9 Mbps.
    private static final float BITS_PER_PIXEL = 0.25f;

    // When the recording ends, how often (10 ms each) to wait for the encoder's end of stream.
    private static final int MAX_EOS_WAITS = 100;

    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private static final int MSG_START_RECORDING = 0;
    private static final int MSG_STOP_RECORDING = 1;
    private static final int MSG_FRAME_AVAILABLE = 2;
    private static final int MSG_SET_TEXTURE_ID = 3;
    private static final int MSG_UPDATE_SHARED_CONTEXT = 4;

    // ----- accessed by the encoder thread (mConfig also by stopRecording, once it ended) -----
    private EncoderConfig mConfig;
    private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;
    private TextureProgram mTextureProgram;
    private int mTextureId;
    private int mFrameNum;

    private MediaCodec mEncoder;
    private Surface mInputSurface;
    private MediaMuxer mMuxer;
    private MediaCodec.BufferInfo mBufferInfo;
    private int mTrackIndex;
    private boolean mMuxerStarted;
    private long mBytesWritten;

    // ----- accessed by multiple threads -----
    private volatile EncoderHandler mHandler;

    private final Object mReadyFence = new Object();      // guards ready/running
    private boolean mReady;
    private boolean mRunning;

    /**
     * What a recording is written to and from, handed from the renderer to the encoder thread.
     */
    public static class EncoderConfig {
        final File mOutputFile;
        final int mWidth;
        final int mHeight;
        final int mFrameRate;
        final EGLContext mEglContext;
        final CameraRendererCallback mCallback;

        /**
         * @param frameRate frames per second
         * @param sharedEglContext the context of the thread that owns the camera texture
         */
        public EncoderConfig(File outputFile, int width, int height, int frameRate,
                             EGLContext sharedEglContext, CameraRendererCallback callback) {
            mOutputFile = outputFile;
            mWidth = width;
            mHeight = height;
            mFrameRate = frameRate;
            mEglContext = sharedEglContext;
            mCallback = callback;
        }

        @Override
        public String toString() {
            return "EncoderConfig: " + mWidth + "x" + mHeight + " @" + mFrameRate + " fps to '"
                    + mOutputFile.toString() + "' ctxt=" + mEglContext;
        }
    }

    /**
     * Starts the encoder thread and a recording into config's output file. Returns once the thread
     * is ready to take frames. Does nothing while a recording is still running or finishing.
     */
    public void startRecording(EncoderConfig config) {
        Log.d(TAG, "Encoder: startRecording()");
        synchronized (mReadyFence) {
            if (mRunning) {
                Log.w(TAG, "Encoder thread already running");
                return;
            }
            mRunning = true;
            new Thread(this, "TextureMovieEncoder").start();
            while (!mReady) {
                try {
                    mReadyFence.wait();
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
        }

        mHandler.sendMessage(mHandler.obtainMessage(MSG_START_RECORDING, config));
    }

    /**
     * Ends the recording: the encoder thread drains the encoder and closes the movie file. Returns
     * once that is done, after calling the config's recordingCompleted on this thread. Does nothing
     * when no recording runs.
     */
    public void stopRecording() {
        EncoderHandler handler;
        synchronized (mReadyFence) {
            handler = mHandler;
            // Later frames and stops find no handler, so only this call waits and reports.
            mHandler = null;
        }
        if (handler == null) {
            return;
        }
        handler.sendMessage(handler.obtainMessage(MSG_STOP_RECORDING));

        synchronized (mReadyFence) {
            while (mRunning) {
                try {
                    mReadyFence.wait();
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
        }
        if (mConfig != null && mConfig.mCallback != null) {
            mConfig.mCallback.recordingCompleted();
        }
    }

    /**
     * True from startRecording until the movie file is complete.
     */
    public boolean isRecording() {
        synchronized (mReadyFence) {
            return mRunning;
        }
    }

    /**
     * The GL thread's EGL context was recreated (the preview surface came back while recording).
     */
    public void updateSharedContext(EGLContext sharedContext) {
        EncoderHandler handler = mHandler;
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(MSG_UPDATE_SHARED_CONTEXT, sharedContext));
        }
    }

    /**
     * Hands the encoder the SurfaceTexture's current frame: its transform and time are read here, on
     * the GL thread that just latched it, and the frame is drawn on the encoder thread.
     */
    public void frameAvailable(SurfaceTexture st) {
        synchronized (mReadyFence) {
            if (!mReady) {
                return;
            }
        }

        float[] transform = new float[16];
        st.getTransformMatrix(transform);
        long timestamp = st.getTimestamp();
        if (timestamp == 0) {
            // A frame without a time (seen on the first frame after the camera comes back) would
            // break the muxer's time order, so it is left out.
            Log.w(TAG, "SurfaceTexture frame with timestamp of zero dropped");
            return;
        }

        EncoderHandler handler = mHandler;
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(MSG_FRAME_AVAILABLE,
                    (int) (timestamp >> 32), (int) timestamp, transform));
        }
    }

    /**
     * The texture the frames are drawn from (the camera's external texture of the shared context).
     */
    public void setTextureId(int id) {
        synchronized (mReadyFence) {
            if (!mReady) {
                return;
            }
        }
        EncoderHandler handler = mHandler;
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(MSG_SET_TEXTURE_ID, id, 0, null));
        }
    }

    /**
     * The encoder thread: a Looper handling the messages above until the recording has ended.
     */
    @Override
    public void run() {
        Looper.prepare();
        synchronized (mReadyFence) {
            mHandler = new EncoderHandler(this);
            mReady = true;
            mReadyFence.notify();
        }
        Looper.loop();

        Log.d(TAG, "Encoder thread exiting");
        synchronized (mReadyFence) {
            mReady = mRunning = false;
            mHandler = null;
            mReadyFence.notifyAll();
        }
    }

    private static class EncoderHandler extends Handler {
        private WeakReference<TextureMovieEncoder> mWeakEncoder;

        public EncoderHandler(TextureMovieEncoder encoder) {
            mWeakEncoder = new WeakReference<TextureMovieEncoder>(encoder);
        }

        @Override  // runs on encoder thread
        public void handleMessage(Message inputMessage) {
            int what = inputMessage.what;
            Object obj = inputMessage.obj;

            TextureMovieEncoder encoder = mWeakEncoder.get();
            if (encoder == null) {
                Log.w(TAG, "EncoderHandler.handleMessage: encoder is null");
                return;
            }

            switch (what) {
                case MSG_START_RECORDING:
                    encoder.handleStartRecording((EncoderConfig) obj);
                    break;
                case MSG_STOP_RECORDING:
                    encoder.handleStopRecording();
                    Looper.myLooper().quit();
                    break;
                case MSG_FRAME_AVAILABLE:
                    long timestamp = (((long) inputMessage.arg1) << 32) |
                            (((long) inputMessage.arg2) & 0xffffffffL);
                    encoder.handleFrameAvailable((float[]) obj, timestamp);
                    break;
                case MSG_SET_TEXTURE_ID:
                    encoder.mTextureId = inputMessage.arg1;
                    break;
                case MSG_UPDATE_SHARED_CONTEXT:
                    encoder.handleUpdateSharedContext((EGLContext) obj);
                    break;
                default:
                    throw new RuntimeException("Unhandled msg what=" + what);
            }
        }
    }

    private void handleStartRecording(EncoderConfig config) {
        Log.d(TAG, "handleStartRecording " + config);
        mConfig = config;
        mFrameNum = 0;
        try {
            prepareEncoder(config);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
        prepareEgl(config.mEglContext);
    }

    private void handleFrameAvailable(float[] transform, long timestampNanos) {
        drainEncoder(false);
        mTextureProgram.drawFrame(mTextureId, transform);
        EGLExt.eglPresentationTimeANDROID(mEGLDisplay, mEGLSurface, timestampNanos);
        EGL14.eglSwapBuffers(mEGLDisplay, mEGLSurface);
        mFrameNum++;
    }

    private void handleStopRecording() {
        Log.d(TAG, "handleStopRecording after " + mFrameNum + " frames");
        drainEncoder(true);
        releaseEncoder();
        releaseEgl();
    }

    private void handleUpdateSharedContext(EGLContext newSharedContext) {
        Log.d(TAG, "handleUpdatedSharedContext " + newSharedContext);
        releaseEgl();
        prepareEgl(newSharedContext);
    }

    private void prepareEncoder(EncoderConfig config) throws IOException {
        mBufferInfo = new MediaCodec.BufferInfo();

        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, config.mWidth, config.mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE,
                (int) (BITS_PER_PIXEL * config.mWidth * config.mHeight * config.mFrameRate));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, config.mFrameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        Log.d(TAG, "format: " + format);

        mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mInputSurface = mEncoder.createInputSurface();
        mEncoder.start();

        // The track is added once the encoder has given its output format (with the codec
        // specific data), so the muxer is started in drainEncoder.
        mMuxer = new MediaMuxer(config.mOutputFile.toString(),
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        mTrackIndex = -1;
        mMuxerStarted = false;
        mBytesWritten = 0;
    }

    private void prepareEgl(EGLContext sharedContext) {
        mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1);

        int[] attribList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        EGL14.eglChooseConfig(mEGLDisplay, attribList, 0, configs, 0, configs.length, numConfigs, 0);

        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        mEGLContext = EGL14.eglCreateContext(mEGLDisplay, configs[0], sharedContext, contextAttribs, 0);

        int[] surfaceAttribs = {EGL14.EGL_NONE};
        mEGLSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, configs[0], mInputSurface, surfaceAttribs, 0);
        EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext);

        GLES20.glViewport(0, 0, mConfig.mWidth, mConfig.mHeight);
        mTextureProgram = new TextureProgram();
    }

    private void releaseEgl() {
        if (mTextureProgram != null) {
            mTextureProgram.release();
            mTextureProgram = null;
        }
        if (mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface);
            EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
            EGL14.eglReleaseThread();
            // Android counts eglInitialize calls on a display, so this only ends this thread's use.
            EGL14.eglTerminate(mEGLDisplay);
        }
        mEGLDisplay = EGL14.EGL_NO_DISPLAY;
        mEGLContext = EGL14.EGL_NO_CONTEXT;
        mEGLSurface = EGL14.EGL_NO_SURFACE;
    }

    private void releaseEncoder() {
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
        if (mMuxer != null) {
            if (mMuxerStarted) {
                mMuxer.stop();
            }
            mMuxer.release();
            mMuxer = null;
        }
    }

    /**
     * Moves all the output the encoder has ready into the muxer. With endOfStream the input is
     * ended first and this waits for the encoder's last output.
     */
    private void drainEncoder(boolean endOfStream) {
        final int TIMEOUT_USEC = 10000;

        if (endOfStream) {
            mEncoder.signalEndOfInputStream();
        }

        int eosWaits = 0;
        while (true) {
            int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break;      // out of while
                }
                // Some encoders never report the end of stream; the movie is closed anyway.
                if (++eosWaits > MAX_EOS_WAITS) {
                    Log.w(TAG, "No end of stream from the encoder, closing the movie");
                    break;
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat newFormat = mEncoder.getOutputFormat();
                Log.d(TAG, "encoder output format changed: " + newFormat);

                mTrackIndex = mMuxer.addTrack(newFormat);
                mMuxer.start();
                mMuxerStarted = true;
            } else if (encoderStatus >= 0) {
                ByteBuffer encodedData = mEncoder.getOutputBuffer(encoderStatus);

                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data went to the muxer with the output format.
                    mBufferInfo.size = 0;
                }

                if (mBufferInfo.size != 0 && mMuxerStarted) {
                    encodedData.position(mBufferInfo.offset);
                    encodedData.limit(mBufferInfo.offset + mBufferInfo.size);
                    mMuxer.writeSampleData(mTrackIndex, encodedData, mBufferInfo);
                    mBytesWritten += mBufferInfo.size;
                    if (mConfig.mCallback != null) {
                        mConfig.mCallback.recordingProgress(mBytesWritten / (1024f * 1024f));
                    }
                }

                mEncoder.releaseOutputBuffer(encoderStatus, false);

                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;      // out of while
                }
            }
        }
    }

    /**
     * Draws an external (camera) texture over the whole viewport with a texture transform. Used
     * by the encoder and by the preview renderer; needs a current EGL context.
     */
    public static class TextureProgram {

        private static final String VERTEX_SHADER =
                "uniform mat4 uTexMatrix;\n" +
                "attribute vec4 aPosition;\n" +
                "attribute vec4 aTextureCoord;\n" +
                "varying vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "    gl_Position = aPosition;\n" +
                "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
                "}\n";

        private static final String FRAGMENT_SHADER =
                "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "varying vec2 vTextureCoord;\n" +
                "uniform samplerExternalOES sTexture;\n" +
                "void main() {\n" +
                "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                "}\n";

        // A full-viewport quad as a triangle strip, and its texture coordinates.
        private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
        private static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

        private final FloatBuffer mVertices = asFloatBuffer(VERTICES);
        private final FloatBuffer mTexCoords = asFloatBuffer(TEX_COORDS);

        private int mProgram;
        private final int maPositionLoc;
        private final int maTextureCoordLoc;
        private final int muTexMatrixLoc;

        public TextureProgram() {
            mProgram = GLES20.glCreateProgram();
            int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
            int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
            GLES20.glAttachShader(mProgram, vertexShader);
            GLES20.glAttachShader(mProgram, fragmentShader);
            GLES20.glLinkProgram(mProgram);
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);

            maPositionLoc = GLES20.glGetAttribLocation(mProgram, "aPosition");
            maTextureCoordLoc = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
            muTexMatrixLoc = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");
        }

        /**
         * Makes a new external texture for a SurfaceTexture to fill.
         */
        public static int createTextureObject() {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            int texId = textures[0];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            return texId;
        }

        public void drawFrame(int textureId, float[] texMatrix) {
            GLES20.glUseProgram(mProgram);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

            GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false, texMatrix, 0);

            GLES20.glEnableVertexAttribArray(maPositionLoc);
            GLES20.glVertexAttribPointer(maPositionLoc, 2, GLES20.GL_FLOAT, false, 8, mVertices);
            GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
            GLES20.glVertexAttribPointer(maTextureCoordLoc, 2, GLES20.GL_FLOAT, false, 8, mTexCoords);

            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

            GLES20.glDisableVertexAttribArray(maPositionLoc);
            GLES20.glDisableVertexAttribArray(maTextureCoordLoc);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
            GLES20.glUseProgram(0);
        }

        public void release() {
            GLES20.glDeleteProgram(mProgram);
            mProgram = -1;
        }

        private static int loadShader(int type, String source) {
            int shader = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            return shader;
        }

        private static FloatBuffer asFloatBuffer(float[] values) {
            FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            buffer.put(values).position(0);
            return buffer;
        }
    }
}
