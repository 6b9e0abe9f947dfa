/*
 * Sends JSON notifications to users, roles or whole endpoints through the push notifier, with
 * NotificationChannel as the default endpoint. The connection helpers write a NOTIFICATION_TYPE
 * code into the caller's JSONObject, which changes that object, and send it on the
 * ConnectionSocket endpoint. The exclude-user variants pass the raw object to YaliPushNotifier
 * instead of wrapping it in a Message.
 */
package com.calvodex.amp.utils;

import com.adventnet.passtrix.notification.pmpnotifier.YaliPushNotifier;
import com.zoho.yali.pushnotification.PushNotifier;
import com.zoho.yali.pushnotification.message.Message;

import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AMPNotificationUtils {
    private static Logger log = Logger.getLogger(AMPNotificationUtils.class.getName());

    public static void notifyUser(List<Long> userIds,JSONObject notificationObject) throws Exception {
        notifyUser(userIds,"NotificationChannel",notificationObject);
    }

    public static void notifyUser(List<Long> userIds,String endPoint,JSONObject notificationObject) throws Exception {

        // The lambda ignores its argument and returns the captured object, so every call to it
        // yields the same payload.
        Message message = jsonMessage -> notificationObject;
        PushNotifier.notifyUser(endPoint,userIds,message,true);
    }

    public static void notifyRole(List<String> roleList,JSONObject notificationObject) throws Exception {


        Message message = jsonMessage -> notificationObject;
        PushNotifier.notifyRole("NotificationChannel",roleList,message,true);
    }

    public static void notifyEndpoint(JSONObject notificationObject) throws Exception {
        notifyEndpoint("NotificationChannel",notificationObject);
    }

    public static void notifyEndpoint(String endPoint,JSONObject notificationObject) throws Exception {


        Message message = jsonMessage -> notificationObject;
        PushNotifier.notifyEndpoint(endPoint,message,true);
    }
    public static void requestForCurrentModel(JSONObject webSocketModel) throws Exception {
        // The type key is overwritten on the passed object, so the object still holds 9 if the
        // caller reuses it afterwards.
        webSocketModel.put("NOTIFICATION_TYPE",9);
        notifyEndpoint("ConnectionSocket",webSocketModel);
    }
    /**
     * Sends the same type-9 request on ConnectionSocket, but passes the user ids to the
     * exclude-user notifier rather than building a Message.
     */
    public static void requestForCurrentModelExcludeUser(List<Long> userIds,JSONObject webSocketModel) throws Exception {
        webSocketModel.put("NOTIFICATION_TYPE",9);
        YaliPushNotifier.notifyEndPointWithExcludeUser("ConnectionSocket",userIds,webSocketModel);
    }
    public static void updateConnectionStatus(JSONObject passwordRequestModel) throws Exception{
        passwordRequestModel.put("NOTIFICATION_TYPE",6);
        notifyEndpoint("ConnectionSocket",passwordRequestModel);
    }
    public static void updateConnectionStatusForUser(List<Long> userIds,JSONObject connectionModel) throws Exception{
        connectionModel.put("NOTIFICATION_TYPE",6);
        notifyUser(userIds,"ConnectionSocket",connectionModel);
    }
    /**
     * Shares type 6 with updateConnectionStatus and updateConnectionStatusForUser. The three
     * differ only in which recipients they target on ConnectionSocket.
     */
    public static void updateConnectionStatusExcludeUser(List<Long> excludeUserAccountId,JSONObject connectionModel) throws Exception{
        connectionModel.put("NOTIFICATION_TYPE",6);
        YaliPushNotifier.notifyEndPointWithExcludeUser("ConnectionSocket",excludeUserAccountId,connectionModel);
   }
    public static void updateConnectionModel(JSONObject connectionModel) throws Exception {
        connectionModel.put("NOTIFICATION_TYPE",7);
        notifyEndpoint("ConnectionSocket",connectionModel);
    }
}
