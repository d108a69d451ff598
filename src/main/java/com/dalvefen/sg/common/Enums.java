/*
 * Groups the integer-coded enums that carry handler message kinds, connection states and
 * connection events between a communication service and its listeners. Each enum stores its code
 * in a final field and exposes it through getValue(), and each has a static converter back from an
 * int. MessageType and CommunicationEvent convert by indexing values() by position, while
 * CommunicationState switches on the explicit code.
 */
package com.dalvefen.sg.common;

public class Enums {

    /*
     * Message types sent from the CommService Handler. Set up to start at position
     * 1. This may be adjusted as necessary, as long as there are no duplicate ids for
     * different messages types.
     */
    public enum MessageType {
        MESSAGE_STATE_CHANGE(1), MESSAGE_READ(2), MESSAGE_WRITE(3), MESSAGE_DEVICE_NAME(4),
        MESSAGE_UNABLE_TO_CONNECT(5), MESSAGE_CONNECTION_LOST(6), MESSAGE_CLIENT_OBEX_CLIENT_BEGIN(
                7), MESSAGE_CLIENT_OBEX_CLIENT_REQUEST_START(8),
        MESSAGE_CLIENT_OBEX_CLIENT_REQUEST_SUCCESS(9), MESSAGE_CLIENT_OBEX_CLIENT_REQUEST_FAIL(10),
        MESSAGE_CLIENT_OBEX_CLIENT_DONE(11), MESSAGE_CLIENT_OBEX_CLIENT_REQUEST_ABORT(12),
        MESSAGE_CLIENT_OBEX_CLIENT_REQUEST_PROGRESS(13), MESSAGE_SERVER_OBEX_BEGIN(14),
        MESSAGE_SERVER_OBEX_GET_REQUEST_START(15), MESSAGE_SERVER_OBEX_GET_REQUEST_ABORT(16),
        MESSAGE_SERVER_OBEX_GET_REQUEST_SUCCESS(17), MESSAGE_SERVER_OBEX_GET_REQUEST_FAIL(18),
        MESSAGE_SERVER_OBEX_GET_REQUEST_DONE(19), MESSAGE_SERVER_OBEX_DONE(20);

        final int message;

        MessageType(int message) {
            this.message = message;
        }

        public int getValue() {
            return message;
        }

        /**
         * Maps by position, not by stored code: id n returns the nth declared constant, so the
         * codes must stay 1, 2, 3 and so on in declaration order for getValue() and parse() to
         * round-trip. Any id outside 1..20, such as 0 giving index -1, throws inside the try and
         * yields MESSAGE_STATE_CHANGE.
         */
        public static MessageType parse(int id) {
            MessageType result;
            try {
                result = MessageType.values()[id-1];
            } catch(Exception ex) {
                result = MESSAGE_STATE_CHANGE;
            }
            return result;
        }
    }

    /*
     * The state of the connection to the device.
     */
    public enum CommunicationState {
        /**
         * UNKNOWN holds -1 and is also what getStateFromValue returns for any unlisted code, so
         * -1, 5 and 99 all come back as UNKNOWN.
         */
        UNKNOWN(-1), DISCONNECTED(0), CONNECTING(1), LISTENING(2), CONNECTED(3), CLOSING(4);

        final int state;

        CommunicationState(int state) {
            this.state = state;
        }

        public int getValue() {
            return state;
        }

        public static CommunicationState getStateFromValue(int state) {
            switch (state) {
                case 0:
                    return CommunicationState.DISCONNECTED;
                case 1:
                    return CommunicationState.CONNECTING;
                case 2:
                    return CommunicationState.LISTENING;
                case 3:
                    return CommunicationState.CONNECTED;
                case 4:
                    return CommunicationState.CLOSING;
                default:
                    return CommunicationState.UNKNOWN;
            }
        }
    }

    public enum CommunicationEvent {
        EVENT_CONNECTING(1), EVENT_ATTEMPT_FAILED(2), EVENT_ESTABLISHED(3), EVENT_LOST(
                4), EVENT_CLOSED(5), EVENT_CLOSING(6);

        final int event;

        CommunicationEvent(int event) {
            this.event = event;
        }

        public int getValue() {
            return event;
        }

        /**
         * Uses the same positional lookup as MessageType.parse: id 3 gives EVENT_ESTABLISHED,
         * while 0 or 7 fall outside values() and give EVENT_CONNECTING.
         */
        public static CommunicationEvent parse(int id) {
            CommunicationEvent result;
            try {
                result = CommunicationEvent.values()[id-1];
            } catch(Exception ex) {
                result = EVENT_CONNECTING;
            }
            return result;
        }
    }
}
