/*
 * The last stage of the chain. When the network is up and the message accepts tag 2, it posts the
 * message through ApiClient with the parameters registered for the id. The result is reported back
 * to the message through UploadCallback if the message is a SceneListener.
 */
package magic;

import java.util.HashMap;

class HttpLogChannel extends ChannelBase<Loggable,Loggable>{
    @Override
    public boolean send(String id, Loggable message) {
        boolean isNetWorkConnected = NetworkStatus.INSTANCE.isNetworkConnected(AppHolder.getApplication());
        boolean isAccepts = message.accepts(2);
        if (isNetWorkConnected && isAccepts) {
            return upload(id, message);
        } else {
            // Only a missing network fires the unavailable event; a message rejecting tag 2 fails
            // silently.
            if (!isNetWorkConnected) {
                LogEvents.onNetworkUnavailable();
            }
            return false;
        }
    }

    /**
     * Returns false only when no entry is registered for the id. True means the request was
     * queued, not delivered, because the outcome arrives later through the callback.
     */
    boolean upload(String id, Loggable message) {
        HashMap<Object,Object>  argsMap = buildParams(id);
        if(argsMap == null)
            return false;
        // Lazily initializes the shared client with the application from AppHolder before the
        // first post.
        if (!ApiClient.instance.isInitialized()) {
            ApiClient.instance.init(AppHolder.getApplication());
        }
        // A SceneListener contributes its getData() payload; any other message is sent as the
        // object itself.
        argsMap.put("data", message instanceof SceneListener ? ((SceneListener)message).getData() : message);
        ApiClient.instance.post("https://pay-log.example/log", argsMap, null, true, new UploadCallback(id,message));
        return true;
    }

    HashMap<Object,Object>  buildParams(String id) {
        App.BaseEntry baseEntry =  App.lookup(id,true);
        if (baseEntry == null)
            return null;
        // A fresh map is used so that adding "data" does not write into the entry's own parameter
        // map.
        HashMap<Object,Object> argsMap = new HashMap<>();
        argsMap.putAll(baseEntry.getParams());
        return argsMap;
    }

    /**
     * Relays only to payloads that are SceneListeners. For any other payload, both outcomes are
     * ignored.
     */
    static class UploadCallback implements StringCallback{
        String key;
        Loggable payload;
        SceneListener listener;

        public UploadCallback(String key, Loggable payload) {
            this.key = key;
            this.payload = payload;
            if(payload instanceof SceneListener){
                this.listener = (SceneListener)payload;
            }
        }

        @Override
        public void onSuccess(String response){
            if(null!=listener){
                listener.onUploaded();
            }
        }

        @Override
        public void onFailure(int code, String message){
            if(null!=listener){
                listener.onUploadFailed();
            }
        }
    }

}
