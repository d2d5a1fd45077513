package com.melvovio.app.utils;

import android.content.Context;

import com.melvovio.app.modules.pubnub.PubNubChannels;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.messaging.MessageListener;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;

public class PubNubEvents {

	/**
	 * A message on a known conversation channel is stored at once. One on a channel not stored yet
	 * first reloads the conversations, then is stored.
	 */
	public static class PubNubListener extends SubscribeCallback {
		private Context context;

		public PubNubListener(Context context) {
			this.context = context;
		}

		@Override
		public void status(PubNub pubnub, PNStatus status) {
		}

		@Override
		public void message(PubNub pubnub, PNMessageResult message) {
			if (DatabaseHelper.countRows("conversation", "pubnubchannelid", message.getChannel()) > 0) {
				MessageListener.onMessage(context, message);
			} else {
				new PubNubChannels().scheduleChannelTask(context, message);
			}
		}

		@Override
		public void presence(PubNub pubnub, PNPresenceEventResult presence) {
		}
	}
}
