/*
 * The entry point of the log channel chain, a singleton built on first getInstance(). It passes a
 * FileLogChannel to the base class, and that channel in turn was built with an HttpLogChannel.
 */
package magic;

public class LogChannel extends ChannelBase<Loggable,Loggable>{

    static Lazy<LogChannel> instance = new Lazy<LogChannel>() {
        @Override
        public LogChannel create() {
            return new LogChannel();
        }
    };

    private LogChannel() {
        super(new FileLogChannel());
    }

    @Override
    public boolean send(String id,Loggable message) {
        boolean isRealSendSuccess = false;
        // Messages that reject tag 3 are not uploaded here and yield false.
        if(message.accepts(3)){
            isRealSendSuccess = upload(id,message);
        }
        return isRealSendSuccess;
    }

    public static LogChannel getInstance(){
        return instance.get();
    }
}
