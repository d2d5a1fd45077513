package com.melvovio.app.utils.messaging;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonElement;
import com.melvovio.app.modules.pubnub.PubNubChannels;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;

/**
 * Stores a live chat message, refreshes its conversation's row and tells the open chat screens,
 * which listen for "TC.PUBNUB.message_received" with the conversation id.
 */
public class MessageListener {

	public static void onMessage(Context context, PNMessageResult result) {
		JsonElement message = result.getMessage();
		PubNubChannels.storeIncomingMessage(context, message);

		if (message.isJsonObject() && message.getAsJsonObject().has("messageConversationId")) {
			PubNubChannels.refreshConversation(context, message.getAsJsonObject().get("messageConversationId").getAsString());
			Intent intent = new Intent(context.getPackageName() + ".TC.PUBNUB.message_received");
			intent.putExtra("package", context.getPackageName());
			intent.putExtra("conversationid", message.getAsJsonObject().get("messageConversationId").getAsString());
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}
}
