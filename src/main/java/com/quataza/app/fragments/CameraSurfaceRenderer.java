package com.quataza.app.fragments;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.quataza.app.models.Video;
import com.quataza.app.recorder.TextureMovieEncoder;

import java.io.File;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of CameraCaptureFragment's GLSurfaceView. It owns the SurfaceTexture the camera
 * previews into, draws each camera frame on the preview and hands it to the TextureMovieEncoder,
 * which it starts and stops as changeRecordingState asks. All methods run on the GL thread (the
 * fragment reaches it through GLSurfaceView.queueEvent), except the two fields the fragment sets
 * before queueing its next change.
 */
class CameraSurfaceRenderer implements GLSurfaceView.Renderer {

    protected static final String TAG = "CameraSurfaceRenderer";

    private static final int RECORDING_OFF = 0;
    private static final int RECORDING_ON = 1;
    private static final int RECORDING_RESUMED = 2;

    private CameraCaptureFragment.CameraHandler mCameraHandler;
    private TextureMovieEncoder mVideoEncoder;
    private CameraRendererCallback mCallback;
    private File mOutputFile;
    private Video mVideo;

    private TextureMovieEncoder.TextureProgram mFullScreen;

    private final float[] mSTMatrix = new float[16];
    private int mTextureId;

    private SurfaceTexture mSurfaceTexture;
    private boolean mSurfaceCreated;
    private boolean mRecordingEnabled;
    private int mRecordingStatus;

    // width/height of the incoming camera preview frames
    private int mIncomingWidth;
    private int mIncomingHeight;

    /**
     * Highest preview fps of the camera, scaled by 1000 as the camera reports it (30000 = 30 fps).
     */
    int mIncomingFrameRate;

    /**
     * True when the recording is made in landscape; a portrait recording is stored upright, as a
     * movie taller than wide.
     */
    boolean mLandscapeRec;

    /**
     * @param cameraHandler gets message 0 with the SurfaceTexture once it exists, to start the
     *                      preview on the UI thread
     * @param movieEncoder  the encoder the frames go to while recording
     * @param outputFile    the movie file; setVideo replaces it with the video's file
     * @param callback      told by the encoder about the progress and end of a recording
     */
    public CameraSurfaceRenderer(CameraCaptureFragment.CameraHandler cameraHandler,
                                 TextureMovieEncoder movieEncoder, File outputFile,
                                 CameraRendererCallback callback) {
        mCameraHandler = cameraHandler;
        mVideoEncoder = movieEncoder;
        mOutputFile = outputFile;
        mCallback = callback;

        mTextureId = -1;

        mRecordingStatus = -1;
        mRecordingEnabled = false;

        mIncomingWidth = mIncomingHeight = -1;
    }

    /**
     * The video the next recording is written for: its directory and original.mp4.
     */
    public void setVideo(Video video) {
        mVideo = video;
        mOutputFile = new File(video.getVideoFilePath());
    }

    /**
     * Releases what belongs to the EGL context, which goes away with the paused GLSurfaceView.
     */
    public void notifyPausing() {
        if (mSurfaceTexture != null) {
            Log.d(TAG, "renderer pausing -- releasing SurfaceTexture");
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if (mFullScreen != null) {
            mFullScreen.release();
            mFullScreen = null;
        }
        mSurfaceCreated = false;
        mIncomingWidth = mIncomingHeight = -1;
    }

    /**
     * Starts (true) or stops (false) recording; it takes effect with the next frame drawn.
     */
    public void changeRecordingState(boolean isRecording) {
        Log.d(TAG, "changeRecordingState: was " + mRecordingEnabled + " now " + isRecording);
        mRecordingEnabled = isRecording;
    }

    /**
     * The size of the camera's preview frames, which the recording takes.
     */
    public void setCameraPreviewSize(int width, int height) {
        Log.d(TAG, "setCameraPreviewSize " + width + "x" + height);
        mIncomingWidth = width;
        mIncomingHeight = height;
    }

    public boolean isSurfaceCreated() {
        return mSurfaceCreated;
    }

    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        Log.d(TAG, "onSurfaceCreated");

        // A recording still running when the surface went away goes on with the new context.
        mRecordingEnabled = mVideoEncoder.isRecording();
        if (mRecordingEnabled) {
            mRecordingStatus = RECORDING_RESUMED;
        } else {
            mRecordingStatus = RECORDING_OFF;
        }

        mFullScreen = new TextureMovieEncoder.TextureProgram();
        mTextureId = TextureMovieEncoder.TextureProgram.createTextureObject();

        // The camera previews into this SurfaceTexture. The UI thread connects it to the camera;
        // the fragment then asks for a draw for each frame it gets.
        mSurfaceTexture = new SurfaceTexture(mTextureId);
        mSurfaceCreated = true;

        mCameraHandler.sendMessage(mCameraHandler.obtainMessage(0, mSurfaceTexture));
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        Log.d(TAG, "onSurfaceChanged " + width + "x" + height);
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        if (mSurfaceTexture == null) {
            return;
        }

        // Latch the latest frame. If there isn't anything new, we'll just re-use whatever was
        // there before.
        mSurfaceTexture.updateTexImage();

        if (mRecordingEnabled) {
            switch (mRecordingStatus) {
                case RECORDING_OFF:
                    Log.d(TAG, "START recording to " + mOutputFile);
                    if (mVideo != null) {
                        mVideo.stageDirectory();
                    }
                    int width = mLandscapeRec ? mIncomingWidth : mIncomingHeight;
                    int height = mLandscapeRec ? mIncomingHeight : mIncomingWidth;
                    mVideoEncoder.startRecording(new TextureMovieEncoder.EncoderConfig(
                            mOutputFile, width, height, mIncomingFrameRate / 1000,
                            EGL14.eglGetCurrentContext(), mCallback));
                    mRecordingStatus = RECORDING_ON;
                    break;
                case RECORDING_RESUMED:
                    Log.d(TAG, "RESUME recording");
                    mVideoEncoder.updateSharedContext(EGL14.eglGetCurrentContext());
                    mRecordingStatus = RECORDING_ON;
                    break;
                case RECORDING_ON:
                    break;
                default:
                    throw new RuntimeException("unknown status " + mRecordingStatus);
            }
        } else {
            switch (mRecordingStatus) {
                case RECORDING_ON:
                case RECORDING_RESUMED:
                    Log.d(TAG, "STOP recording");
                    mVideoEncoder.stopRecording();
                    mRecordingStatus = RECORDING_OFF;
                    break;
                case RECORDING_OFF:
                    break;
                default:
                    throw new RuntimeException("unknown status " + mRecordingStatus);
            }
        }

        // Tell the video encoder thread that a new frame is available. This will be ignored if
        // we're not actually recording.
        mVideoEncoder.setTextureId(mTextureId);
        mVideoEncoder.frameAvailable(mSurfaceTexture);

        if (mIncomingWidth <= 0 || mIncomingHeight <= 0) {
            // The preview size is not known yet; nothing to draw.
            return;
        }

        // Draw the video frame.
        mSurfaceTexture.getTransformMatrix(mSTMatrix);
        mFullScreen.drawFrame(mTextureId, mSTMatrix);
    }
}
