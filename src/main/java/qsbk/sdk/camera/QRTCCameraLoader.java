/*
 * Opens a camera by id through the helper, fits its preview size, frame rate, fps range and focus
 * mode to what the device lists, then gives the renderer rotation, mirroring, size and fps range
 * and starts preview into the renderer's surface texture. setUpCamera runs setParameters first
 * because it rewrites mPreviewWidth, mPreviewHeight and mFpsRange, which the buffer sizing and
 * renderer setup then read. switchCamera releases the open camera before cycling the id, and
 * releaseCamera detaches callbacks before stopping and releasing.
 */
package qsbk.sdk.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;

import java.io.IOException;
import java.util.List;

public class QRTCCameraLoader {

	private static final String TAG = QRTCCameraLoader.class.getSimpleName();
	private static final boolean DEBUG = true;
	
	private static final int FRAME_RATE_VALUE = 15;

	private int mCurrentCameraId = 0;
	private Camera mCameraInstance = null;
	
	private QRTCCameraHelper mCameraHelper = null;
	private QRTCCameraRender mRenderer = null;
	
	/**
	 * Requested size only; setUpCamera replaces it with a supported size, stored with width not
	 * below height.
	 */
	private int mPreviewWidth = 854;
	private int mPreviewHeight = 480;
	
	private int mFrameRate = FRAME_RATE_VALUE;
	// 帧率范围
	private int[] mFpsRange = null;
	// 有的手机不支持某些聚焦模式,因此为了处理robustness,先获取相机的对焦模式，再去指定
	private boolean mAutoFocusSupported = false;
	private boolean mMacroFocusSupported = false;
	private boolean mContinuePictureSupported = false;
	private boolean mContinueVideoSupported = false;
	
	public QRTCCameraLoader(int id, QRTCCameraHelper helper, QRTCCameraRender render) {
		
		mCurrentCameraId = id;
		mCameraHelper = helper;
		mRenderer = render;
	}
	
	/**
	 * Read only by the next setUpCamera or switchCamera, so calling it while a camera is open
	 * changes nothing until then.
	 */
	public void setPreviewSize(int width, int height) {
		mPreviewWidth = width;
		mPreviewHeight = height;
	}
	
	/**
	 * The id cycles modulo the camera count, e.g. with two cameras 0 becomes 1 and 1 becomes 0;
	 * with a count of zero the id is kept and setup is still tried.
	 */
	public void switchCamera() {
		
		releaseCamera();
		
		int cameraCount = mCameraHelper.getNumberOfCameras();
		if (cameraCount > 0) {
			mCurrentCameraId = (mCurrentCameraId + 1) % cameraCount;
		}
		
		setUpCamera();
	}
	
	/**
	 * Does nothing when no camera is open; afterwards isCameraEnable returns false.
	 */
	public void releaseCamera() {
		
		if (mCameraInstance != null) {
			mCameraInstance.addCallbackBuffer(null);
			mCameraInstance.setPreviewCallbackWithBuffer(null);
			mCameraInstance.stopPreview();
			mCameraInstance.release();
			mCameraInstance = null;
		}
	}

	public boolean isCameraEnable() {
		return mCameraInstance != null;
	}
	
	/**
	 * Leaves mCameraInstance null when opening fails or setParameters throws, so callers can check
	 * isCameraEnable.
	 */
	public void setUpCamera() {
		
		mCameraInstance = getCameraInstance(mCurrentCameraId);
		if (mCameraInstance == null) {
			return;
		}
		
		try {
			setParameters();
		} catch (RuntimeException e) {
			Log.e("CameraLoader", "setParameters failed!");
			e.printStackTrace();
			mCameraInstance.release();
			mCameraInstance = null;
			return;
		}
		
		Camera.PreviewCallback callback = mRenderer.getPreviewCallback();
		if (callback != null) {
			
			// width, height need to find a interger multiple of 16
			int bufferSize = (((mPreviewWidth + 15) / 16 * 16) * ((mPreviewHeight + 15) / 16 * 16) / 2) * 3;
			// Each buffer holds an NV21 frame of 1.5 bytes per pixel with both sides rounded up to
			// a multiple of 16, e.g. 854x480 rounds to 864x480, giving 864 * 480 / 2 * 3 = 622080
			// bytes.
			int bufferCount = 5;
	        for (int i = 0; i < bufferCount; ++i) {
	            byte[] callbackBuffer = new byte[bufferSize];
	            mCameraInstance.addCallbackBuffer(callbackBuffer);
	        }
		}
		
		int displayOrientation = mCameraHelper.setCameraDisplayOrientation(mCurrentCameraId, mCameraInstance);
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		mCameraHelper.getCameraInfo(mCurrentCameraId, cameraInfo);
		boolean flipHorizontal;
		// Front cameras are mirrored, so the angle is negated modulo 360 and the image flipped,
		// e.g. 90 becomes 270 and 0 stays 0.
		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			
			flipHorizontal = true;
			displayOrientation = (360 - displayOrientation) % 360;
		} else {
			
			flipHorizontal = false;
		}
		
		// 这里的角度需要用显示角度
		mRenderer.setFpsRange(mFpsRange[0], mFpsRange[1]);
		// These values come from setParameters, not the caller's request.
		mRenderer.setRotation(displayOrientation, false, flipHorizontal);
		mRenderer.setImageSize(mPreviewWidth, mPreviewHeight);
		
		// A failure here is only printed; preview is still started.
		try {
			mCameraInstance.setPreviewTexture(mRenderer.getSurfaceTexture());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (callback != null) {
			
			// Set after the buffers are queued, so frames arrive in those buffers.
			mCameraInstance.setPreviewCallbackWithBuffer(callback);
		}
		
		mCameraInstance.startPreview();
	}
	
	/**
	 * Returns the camera id, not a CameraInfo facing constant.
	 */
	public int getCameraFacing() {
		return mCurrentCameraId;
	}
	
	/**
	 * Exceptions from the parameter calls reach setUpCamera, which releases the camera. Focus
	 * prefers continuous video, then continuous picture, then auto; if none is listed the mode is
	 * left unchanged.
	 */
	private void setParameters() {
		
		Camera.Parameters parameters = mCameraInstance.getParameters();
		
		if (parameters.getSupportedFocusModes().contains( Camera.Parameters.FOCUS_MODE_AUTO)) {
			mAutoFocusSupported = true;
		} else {
			mAutoFocusSupported = false;
		}
		
		if (parameters.getSupportedFocusModes().contains( Camera.Parameters.FOCUS_MODE_MACRO)) {
			mMacroFocusSupported = true;
		} else {
			mMacroFocusSupported = false;
		}
		
		if (parameters.getSupportedFocusModes().contains( Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			mContinuePictureSupported = true;
		} else {
			mContinuePictureSupported = false;
		}
		
		if (parameters.getSupportedFocusModes().contains( Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
			mContinueVideoSupported = true;
		} else {
			mContinueVideoSupported = false;
		}
		
		findClosestSize(parameters);
		
		// Frame rate is chosen before the fps range because the range is matched to the chosen
		// rate.
		mFrameRate = FRAME_RATE_VALUE;
		mFrameRate = findClosetFrameRate(mFrameRate, parameters);
		
		mFpsRange = findClosestFpsRange(mFrameRate, parameters);

		if (mContinueVideoSupported) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		} else if (mContinuePictureSupported) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		} else if (mAutoFocusSupported) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
		
		parameters.setPreviewSize(mPreviewWidth, mPreviewHeight);
		parameters.setPreviewFrameRate(mFrameRate);
	
		if (mFpsRange != null) {
			parameters.setPreviewFpsRange(mFpsRange[0], mFpsRange[1]);
		}
		
		parameters.setPreviewFormat(ImageFormat.NV21);
		mCameraInstance.setParameters(parameters);
	}
	
	/**
	 * Any exception from opening is swallowed and null returned.
	 */
	private Camera getCameraInstance(int cameraId) {
		
		Camera result = null;
		try {
			result = mCameraHelper.openCamera(cameraId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * A portrait request is turned landscape first, e.g. 480x854 is matched as 854x480.
	 */
	private void findClosestSize(Camera.Parameters parameters) {
		
		int previewWidth = mPreviewWidth;
		int previewHeight = mPreviewHeight;
		
		// 这个必须要使用(宽-高)这样
		if (mPreviewWidth < mPreviewHeight) {
			previewWidth = previewHeight;
			previewHeight = mPreviewWidth;
		}
		
		int closestWidth = previewWidth;
		int closestHeight = previewHeight;
		int smallestWidth = -1;
		int smallestHeight = -1;
		boolean findBetterMatch = false;
		boolean is864x480Supported = false;

		List<Camera.Size> sizeList = parameters.getSupportedPreviewSizes();
		smallestWidth = sizeList.get(0).width;
		smallestHeight = sizeList.get(0).height;
		
		float targetRatio = (float) previewWidth / previewHeight;
		
	    //选择与surfaceview一样大小的尺寸
		for (Camera.Size size : sizeList)  {
			
			// Only sizes fitting within the target count; since the best starts at the target and
			// may only grow, this pass matches only a size equal to the target.
			if (size.width <= previewWidth && size.height <= previewHeight) {
				// 因为这里要求预览分辨率跟屏幕密切相关，并且尺寸需要选择跟屏幕接近的比例
				float ratio = size.width * 1.0f / size.height;
				if (Math.abs(ratio - targetRatio) < 0.05 && size.width >= closestWidth && 
								size.height >= closestHeight) {
					findBetterMatch = true;
					closestWidth = size.width;
					closestHeight = size.height;
				}
				
				// Keeps the last fitting size at least as large in both sides as the one held,
				// starting from the first listed size.
				if (size.width >= smallestWidth && size.height >= smallestHeight) {
					smallestWidth = size.width;
					smallestHeight = size.height;
				}
				
				if (size.width == 864 && size.height == 480) {
					is864x480Supported = true;
				}
				if (DEBUG) Log.e(TAG, "size.width:" + size.width + " : " + size.height + "ratio:" + size.width * 1.0f / size.height);
			}
		}
		
		// Second pass takes the fitting size with the least ratio difference; the strict
		// comparison lets earlier list entries win ties.
		if (!findBetterMatch) {
			
			 float minHWDiff = 2.0f;

			// 没有找到相同尺寸时,在不超过目标宽高的尺寸中选择宽高比最接近的
			for (Camera.Size size : sizeList) {
				
				if (size.width <= previewWidth && size.height <= previewHeight) {
					float diff = Math.abs(size.width * 1.0f / size.height - targetRatio);
					if (diff < minHWDiff) {
						findBetterMatch = true;
						minHWDiff = diff;
						closestWidth = size.width;
						closestHeight = size.height;
					}
				}
			}
		}
		
		// Reached only when no size fits in the target.
		if (!findBetterMatch) {

			closestWidth = smallestWidth;
			closestHeight = smallestHeight;
		}
		
		if (DEBUG) {
			Log.i(TAG, "Found closest size: " + closestWidth + " - " + closestHeight);
		}
		
		// 选中854x480且相机支持864x480时改用864x480
		if (is864x480Supported && closestWidth == 854 && closestHeight == 480) {
			mPreviewWidth = 864;
		} else {
			mPreviewWidth = closestWidth;
		}
		// Height is stored as found, so the result stays landscape even for a portrait request.
		mPreviewHeight = closestHeight;
	}
	
	/**
	 * Scores only ranges holding the expected rate with at least one strict end, as distance from
	 * both ends; e.g. expecting 15000, [15000,30000] scores 15000 and beats [7000,30000] at 23000,
	 * while [15000,15000] is not scored. If none qualify, the first listed range is returned.
	 */
	private int[] findClosestFpsRange(int expectedFps, Camera.Parameters parameters) {
		List<int[]> supportedFpsRanges = parameters.getSupportedPreviewFpsRange();
		int[] closestRange = supportedFpsRanges.get(0);
		// fps ranges are scaled by 1000
		int expectedScaledFps = expectedFps * 1000;
		int measure = 1000000;
		for (int[] range : supportedFpsRanges) {
			int curMeasure = measure;
			if (range[0] < expectedScaledFps && range[1] >= expectedScaledFps ||
					range[0] <= expectedScaledFps && range[1] > expectedScaledFps) {
				curMeasure =  Math.abs(expectedScaledFps - range[0]) + Math.abs(range[1] - expectedScaledFps);
			}

			if (curMeasure < measure) {
				closestRange = range;
				measure = curMeasure;
			}
		}
		if (DEBUG) {
			Log.i(TAG, "Found closest range: " + closestRange[0] + " - " + closestRange[1]);
		}
		return closestRange;
	}

	/**
	 * Returns the highest listed rate not above the expected one, else the lowest listed rate;
	 * e.g. expecting 15 with {10,24,30} gives 10, with {24,30} gives 24.
	 */
	private int findClosetFrameRate(int expectedFrameRate, Camera.Parameters parameters) {
	
		List<Integer> supportedFrameRates = parameters.getSupportedPreviewFrameRates();
		int closestRate = supportedFrameRates.get(0);
		int closestLowFramerate = -1;
		
		for (Integer rate : supportedFrameRates) {
			
			if(rate > closestLowFramerate && rate <= expectedFrameRate){
				closestLowFramerate = rate;
			}
			
			if (rate < closestRate) {
				closestRate = rate;
			}
		}
		
		if (closestLowFramerate != -1) {
			closestRate = closestLowFramerate;
		}
		if (DEBUG) {
			Log.i(TAG, "Found closest framerate: " + closestRate);
		}
		return closestRate;
	}
}
