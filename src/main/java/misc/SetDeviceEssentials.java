package misc;

/**
 * Result codes of a device registration reply (its "resultcode"); -1 marks a request that got no
 * usable reply.
 */
public class SetDeviceEssentials {

    public enum Success {
        REG_SUCCESS(0);

        public final int code;

        Success(int code) {
            this.code = code;
        }
    }

    public enum Error {
        /** The device belongs to another server, whose URL comes in the reply's smartaxiURL. */
        REGISTER_ON_OTHER_SERVER_CODE(4);

        private final int code;

        Error(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
