/*
 * The middle stage of the log channel chain. It passes an HttpLogChannel to the base class and
 * handles messages that accept tag 1 as file uploads. Its boolean result reports whether a local
 * file existed or was zipped, not whether the upload finished.
 */
package magic;

import java.io.File;

class FileLogChannel extends ChannelBase<Loggable,Loggable>{

    FileLogChannel() {
        super(new HttpLogChannel());
    }

    @Override
    public boolean send(String id,Loggable message) {
        if (message.accepts(1)) {
            // Already-prepared file messages only have their file checked for existence. The
            // upload is issued either way, and its result is ignored.
            if (message instanceof FileLoggable) {
                FileLoggable flb = (FileLoggable) message;
                boolean isRealSendSuccess = false;
                File file = FileSender.getFile(id,flb);
                if (file!=null && file.exists()) {
                    isRealSendSuccess = true;
                }
                upload(id,flb);
                return isRealSendSuccess;
            } else {
                // Any other message is zipped by FileSender first. The zip is uploaded and the
                // sender released before the record itself goes through upload.
                FileSender fs = new FileSender(message);
                File file = fs.createZip(id,fs);
                boolean isZipSuccess = false;
                if(file!=null && file.exists()){
                    isZipSuccess = true;
                }
                boolean uploadSuccess = fs.uploadFile(file,id);
                fs.release();

                boolean next = false;
                // upload(id, fs) runs only after the file upload succeeds; if upload(id, fs)
                // returns false, the sender is discarded.
                if(uploadSuccess){
                    next = upload(id,fs);
                    if (!next){
                        fs.discard();
                    }
                }

                return isZipSuccess;
            }
        }
        // Messages that reject tag 1 skip the file path completely.
        return upload(id,message);
    }
}
