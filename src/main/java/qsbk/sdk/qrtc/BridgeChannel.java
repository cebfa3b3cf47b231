/*
 * Wraps a WebRTC DataChannel: the constructor registers this object as its observer, and channel
 * callbacks then drive the class. When the channel reaches OPEN it sends a pinned-endpoint event
 * and then a selected-endpoint event, each as a JSON text frame keyed by colibriClass. Incoming
 * messages are only logged, and close() detaches the channel so later callbacks do nothing.
 */
package qsbk.sdk.qrtc;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.webrtc.DataChannel;

public class BridgeChannel implements DataChannel.Observer {

    private DataChannel mDataChannel = null;
	private final static String TAG = "PeerConnectionClient";

	public BridgeChannel(DataChannel dc) {
		mDataChannel = dc;
		// Registration happens last so callbacks only arrive once mDataChannel is set.
		mDataChannel.registerObserver(this);
	}

	public void close() {
		if (mDataChannel != null) {
			mDataChannel.close();
			// Clearing the reference makes close() idempotent and turns the state and buffer
			// callbacks into no-ops.
			mDataChannel = null;
		}
	}

	@Override
	public void onBufferedAmountChange(long l) {
		if (mDataChannel != null) {
			Log.d(TAG, "Data channel buffered amount changed: "
					+ mDataChannel.label() + ": " + mDataChannel.state());
		}
	}

	@Override
	public void onStateChange() {
		if (mDataChannel != null) {
			Log.d(TAG, "Data channel state changed: " + mDataChannel.label() + ": " + mDataChannel.state());
			if (mDataChannel.state() == DataChannel.State.OPEN) {
				// Sending only inside the OPEN branch guarantees mDataChannel is non-null when
				// send() dereferences it.
				sendPinnedEndpointMessage(null);
				sendSelectedEndpointMessage(null);
			}
		}
	}

	@Override
	public void onMessage(DataChannel.Buffer buffer) {
		if (buffer.binary) {
			Log.d(TAG, "Received binary msg over " + mDataChannel);
		} else {
			ByteBuffer data = buffer.data;
			// Copies the buffer's full capacity and decodes it with the platform default charset.
			final byte[] bytes = new byte[data.capacity()];
			data.get(bytes);
			String strData = new String(bytes);
			Log.d(TAG, "Got msg: " + strData + " over "	+ mDataChannel);
		}
	}

    private void sendPinnedEndpointMessage(String endpoint) {
        Log.d(TAG, "++++++sending pinned changed notification to the bridge for endpoint " + endpoint);

        Map<String, String> colibriMessage = new HashMap<>();
        colibriMessage.put("colibriClass", "PinnedEndpointChangedEvent");
        // A null endpoint goes out as the four-character string "null", not a JSON null, since the
        // map holds only strings.
        colibriMessage.put("pinnedEndpoint", endpoint == null ? "null" : endpoint);
        send(colibriMessage);
    }

    private void sendSelectedEndpointMessage(String endpoint) {
        Log.d(TAG, "++++++sending selected changed notification to the bridge for endpoint " + endpoint);

        Map<String, String> colibriMessage = new HashMap<>();
        colibriMessage.put("colibriClass", "SelectedEndpointChangedEvent");
        colibriMessage.put("selectedEndpoint", endpoint == null ? "null" : endpoint);
        send(colibriMessage);
    }

    private void send(Map<String,String> message) {
        JSONObject jsonObject = new JSONObject(message);
        Log.d(TAG, "++++++send " + jsonObject);

        // The false flag marks the buffer as text rather than binary.
        mDataChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(jsonObject.toString().getBytes()), false));
    }
}
