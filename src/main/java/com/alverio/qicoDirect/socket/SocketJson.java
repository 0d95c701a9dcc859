/*
 * Reads and writes the JSON messages of a request/response socket protocol, one nested class per
 * action, each holding a RequestHeader and a ResponseHeader codec plus a Request or Response
 * listener interface. Parsing is push-style: a static helper walks JsonReader tokens, creates a
 * fresh callback object by reflection, passes each member name to its onNameParsed to read the
 * value into fields, and when the object closes hands the filled object to the listener. Nested
 * Info objects and array items are parsed by recursive helper calls made from onNameParsed, so the
 * listener hears about them before the enclosing header is complete. Writers are static methods
 * that emit the same keys; some are split into writeObject and completeObject so the caller can
 * write the nested Info or the array items in between.
 */
package com.alverio.qicoDirect.socket;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import androidx.annotation.NonNull;

import com.alverio.qicoDirect.ble.LeService;
import com.alverio.qicoDirect.task.socket.InternalErrorException;

import java.io.IOException;
import java.util.Objects;

import timber.log.Timber;

/**
 * Holds no fields of its own; each parse call keeps its state in locals and in the callback
 * instance it creates, and the private helpers are reached only from the nested action codecs.
 */
public class SocketJson {

    /**
     * Walks one JSON value and routes each member name inside it to a freshly made callback of
     * type T, calling cb.onObjectParsed(target) when an object it opened closes. It serves both a
     * whole message and, from onNameParsed, a nested Info value; in the nested case the value must
     * be the last member of its enclosing object, because after it closes the loop keeps going
     * while hasNext() is true and would hand any later sibling names to the Info callback.
     * Reflection failures surface as InstantiationException or IllegalAccessException.
     */
    private static <T extends Common.ParseJsonCallback<U>, U> void parse(JsonReader reader, Class<T> callback, U target) throws IOException, InstantiationException, IllegalAccessException {
        // newInstance needs an accessible no-argument constructor; a new instance per call means
        // every field starts at 0, false or null, so a member missing from the JSON leaves its
        // default.
        T cb = callback.newInstance();
        // Depth of arrays and objects opened by this call; while it is above zero the loop runs
        // even when hasNext() reports the end of a container, so the closing token is still
        // consumed.
        int level = 0;
        boolean finish = false;
        // Stops when this call is back at depth zero and the enclosing container has no more
        // members, or at END_DOCUMENT. For a top-level message the sequence is BEGIN_OBJECT (level
        // 1), the names, END_OBJECT (level 0), then END_DOCUMENT.
        while ((level > 0 || reader.hasNext()) && !finish) {
            JsonToken token = reader.peek();

            switch (token) {
                // Arrays reached here are ones no callback consumed, such as a bare array where an
                // object was expected; they are entered and counted, and names inside their
                // objects still reach the callback.
                case BEGIN_ARRAY:
                    reader.beginArray();
                    ++level;
                    break;
                case END_ARRAY:
                    --level;
                    reader.endArray();
                    break;
                // An object opened here is either the one whose members this callback reads or an
                // object inside a value that the callback left unread.
                case BEGIN_OBJECT:
                    reader.beginObject();
                    ++level;
                    break;
                // Each object this call closes reports to the callback; nested objects read inside
                // onNameParsed never reach here, because the callback or a recursive call consumes
                // their tokens itself.
                case END_OBJECT:
                    --level;
                    reader.endObject();
                    cb.onObjectParsed(target);
                    break;
                case NAME:
                    // The callback must consume the value that follows the name, by reading it,
                    // skipping it or parsing it recursively; trim lets a name with surrounding
                    // spaces still match a key.
                    cb.onNameParsed(reader, reader.nextName().trim(), target);
                    break;
                // Scalars reach these branches only when a callback left a value unread; they are
                // consumed and dropped so the reader stays in step with the depth count.
                case STRING:
                    reader.nextString();
                    break;
                case NUMBER:
                    // nextLong accepts only values exactly representable as a long, so a
                    // fractional number left unread here throws NumberFormatException.
                    reader.nextLong();
                    break;
                case BOOLEAN:
                    reader.nextBoolean();
                    break;
                case NULL:
                    reader.nextNull();
                    break;
                // Reached after a top-level value closes; setting finish ends the loop without
                // another hasNext() call.
                case END_DOCUMENT:
                    finish = true;
                    break;
            }
        }
    }

    /**
     * Walks an array of objects that follows a name already consumed, making a new callback per
     * item and calling onArrayObjectParsed(target) as each item closes, so the listener receives
     * items one by one in array order. It returns at the first END_ARRAY, which lets the array sit
     * anywhere among its siblings but also means an item must not itself contain an array. An
     * empty array produces no callbacks.
     */
    private static <T extends Common.ParseJsonCallback<U>, U> void parseArray(JsonReader reader, Class<T> callback, U target) throws IOException, InstantiationException, IllegalAccessException {
        // This first instance only receives names that appear before any item object; each item
        // replaces it at BEGIN_OBJECT.
        T cb = callback.newInstance();
        int level = 0;
        boolean finish = false;
        while ((level > 0 || reader.hasNext()) && !finish) {
            JsonToken token = reader.peek();

            switch (token) {
                case BEGIN_ARRAY:
                    reader.beginArray();
                    ++level;
                    break;
                case END_ARRAY:
                    // Returns as soon as the array closes, without lowering level, so sibling
                    // members after the array are left for the caller's parse loop; for a
                    // well-formed array this is how the loop ends.
                    reader.endArray();
                    return;
                case BEGIN_OBJECT:
                    // A fresh instance per item keeps one item's fields from leaking into the
                    // next: an item that lacks Size reports 0, not the previous item's size.
                    cb = callback.newInstance();   // new an object for each array item
                    reader.beginObject();
                    ++level;
                    break;
                case END_OBJECT:
                    --level;
                    reader.endObject();
                    // Items report only through onArrayObjectParsed; this method never calls
                    // onObjectParsed, so item classes put their listener call here.
                    cb.onArrayObjectParsed(target);
                    break;
                case NAME:
                    // Item callbacks that ignore an unknown name without skipping its value leave
                    // that value to the scalar branches below.
                    cb.onNameParsed(reader, reader.nextName().trim(), target);
                    break;
                case STRING:
                    reader.nextString();
                    break;
                case NUMBER:
                    reader.nextLong();
                    break;
                case BOOLEAN:
                    reader.nextBoolean();
                    break;
                case NULL:
                    reader.nextNull();
                    break;
                case END_DOCUMENT:
                    finish = true;
                    break;
            }
        }
    }

    /**
     * Reads an array of strings that follows a consumed name and passes each string, in order, to
     * adapter.onObjectParsed(target, value); numbers, booleans, nulls and member names are
     * consumed and dropped. Like parseArray it returns at the first END_ARRAY, so ["a", 5, "b"]
     * delivers "a" then "b", and an empty array delivers nothing.
     */
    private static <T extends Common.ParseJsonStringAdapter<U>, U> void parseStringArray(JsonReader reader, U target, Common.ParseJsonStringAdapter<U> adapter) throws IOException {
        int level = 0;
        boolean finish = false;
        while ((level > 0 || reader.hasNext()) && !finish) {
            JsonToken token = reader.peek();

            switch (token) {
                case BEGIN_ARRAY:
                    reader.beginArray();
                    ++level;
                    break;
                // Returning at the first array end means an object element holding its own array
                // would end the walk early; elements are taken to be strings.
                case END_ARRAY:
                    reader.endArray();
                    return;
                case BEGIN_OBJECT:
                    reader.beginObject();
                    ++level;
                    break;
                case END_OBJECT:
                    --level;
                    reader.endObject();
                    break;
                case NAME:
                    // Names inside an object element are read only to advance the reader; their
                    // values then fall to the scalar branches.
                    reader.nextName().trim();
                    break;
                case STRING:
                    // Strings arrive in array order, so ids reach the adapter in the order the
                    // peer wrote them.
                    adapter.onObjectParsed(target, reader.nextString());
                    break;
                case NUMBER:
                    reader.nextLong();
                    break;
                case BOOLEAN:
                    reader.nextBoolean();
                    break;
                case NULL:
                    reader.nextNull();
                    break;
                case END_DOCUMENT:
                    finish = true;
                    break;
            }
        }
    }

    /**
     * Reads a long that may arrive as a JSON string or a JSON number, which is how DateTime values
     * are read, since the writers emit them with Long.toString. Any other token, null included, is
     * skipped, logged and read as 0.
     */
    private static long parseStringLong(JsonReader reader) throws IOException {
        JsonToken token = reader.peek();
        switch (token) {
            case STRING:
                // A string that is not a plain integer, such as "12.5" or "", makes Long.parseLong
                // throw NumberFormatException.
                return Long.parseLong(reader.nextString());
            case NUMBER:
                // With LeService.isMac set, the number's text is taken and cut at the first dot,
                // so 12.9 becomes "12" and then 12, dropping the fraction rather than rounding.
                if(LeService.isMac) {
                    return Long.parseLong(reader.nextString().split("\\.")[0]);
                }
                // On this path nextLong accepts 12 or 12.0 but throws NumberFormatException for
                // 12.9, which has no exact long value.
                return reader.nextLong();
        }

        // Falls through here for null, booleans, objects and arrays; skipValue consumes the whole
        // value so the caller's loop is not left mid-value.
        reader.skipValue();
        Timber.e("Unknown type");

        // Returning 0 lets the caller store a default instead of failing; the error log is the
        // only trace of the odd token.
        return 0;
    }

    /**
     * Same as parseStringLong for int values, without the dot-cutting branch: "42" and 42 both
     * give 42, anything else is skipped and read as 0. Sync.Info uses it for counts its writer
     * emits as strings.
     */
    private static int parseStringInteger(JsonReader reader) throws IOException {
        JsonToken token = reader.peek();
        switch (token) {
            case STRING:
                // Integer.parseInt throws NumberFormatException for text that is not an integer or
                // lies outside int range, e.g. "3000000000".
                return Integer.parseInt(reader.nextString());
            case NUMBER:
                // nextInt likewise requires an exact int: 7 and 7.0 are accepted, 7.5 throws
                // NumberFormatException.
                return reader.nextInt();
        }

        // Skipping before logging keeps the reader positioned after the value whatever its shape.
        reader.skipValue();
        Timber.e("Unknown type");

        return 0;
    }


    // {"Serial":"0","Code":0,"Message":""}
    static class ShareLink {
        /**
         * Reply to a ShareLink request, carrying Serial, Code and Message only. parseResponse
         * builds one instance per reply and passes it to Response.onHeader once the closing brace
         * has been read.
         */
        public static class ResponseHeader extends Common.ResponseHeader implements Common.ParseJsonCallback<Response> {
            /**
             * Named Code values to compare against getCode(); parsing stores whatever int arrives
             * without checking it against them.
             */
            public static final int CODE_ERROR = -1;
            public static final int CODE_FOLDER_NOT_FOUND_OR_INACCESSIBLE = -2;

            /**
             * Fields stay null or 0 for members missing from the reply, since each parse makes a
             * new instance.
             */
            private String serial;
            private int code;
            private String message;

            @Override
            public void onObjectParsed(Response target) {
                // By the time this runs every member of the reply object has been read, whatever
                // order the peer used.
                target.onHeader(this);
            }

            /**
             * Empty because this header is never an element of an array walked by parseArray.
             */
            @Override
            public void onArrayObjectParsed(Response target) {

            }

            /**
             * Each case must consume exactly one value. nextString also accepts a number, so
             * Serial 5 is stored as "5", and nextInt also accepts a quoted integer, so Code "0"
             * gives 0; a null Serial or Message makes nextString throw IllegalStateException.
             */
            @Override
            public void onNameParsed(JsonReader reader, String name, Response target) throws IOException, IllegalAccessException, InstantiationException {
                switch (name) {
                    case PARAM_SERIAL:
                        serial = reader.nextString();
                        break;

                    case PARAM_CODE:
                        code = reader.nextInt();
                        break;

                    case PARAM_MESSAGE:
                        message = reader.nextString();
                        break;

                    // Unknown members are skipped whole, nested containers included, and logged at
                    // error level, so an added member does not stop parsing.
                    default:
                        reader.skipValue();
                        Timber.e("Unknown param, %s", name);
                }
            }

            public String getSerial() {
                return serial;
            }

            public int getCode() {
                return code;
            }

            public String getMessage() {
                return message;
            }

            /**
             * Declares the reflection exceptions instead of wrapping them, so callers handle
             * InstantiationException and IllegalAccessException themselves.
             */
            static void parseResponse(JsonReader reader, Response response) throws IOException, IllegalAccessException, InstantiationException {
                parse(reader, ResponseHeader.class, response);
            }

            /**
             * Writes a complete, closed reply object with keys in the order Serial, Code, Message;
             * JsonWriter.value(String) turns a null serial or message into JSON null.
             */
            public static void write(JsonWriter writer, String serial, int code, String message) throws IOException {
                writer
                        .beginObject()
                        .name(PARAM_SERIAL).value(serial)
                        .name(PARAM_CODE).value(code)
                        .name(PARAM_MESSAGE).value(message)
                        .endObject();
            }

            /**
             * Value equality over serial, code and message, matching hashCode; the getClass()
             * check keeps headers of different action classes unequal even when their fields
             * match.
             */
            @Override
            public boolean equals(Object object) {
                if (this == object) return true;
                if (object == null || getClass() != object.getClass()) return false;
                ResponseHeader header = (ResponseHeader) object;
                return code == header.code && Objects.equals(serial, header.serial) && Objects.equals(message, header.message);
            }

            @Override
            public int hashCode() {
                return Objects.hash(serial, code, message);
            }

            @NonNull
            @Override
            public String toString() {
                return "ResponseHeader{" +
                        "serial='" + serial + '\'' +
                        ", code=" + code +
                        ", message='" + message + '\'' +
                        '}';
            }
        }

        /**
         * Implemented by the caller of parseResponse; onHeader is its single notification per
         * reply.
         */
        public interface Response {
            void onHeader(ResponseHeader receiver);
        }

        //{"Serial":"0","Action":"ShareLink","Info":{"DeviceUuid":"","Link":""}}
        public static class RequestHeader extends Common.RequestHeader implements Common.ParseJsonCallback<Request> {
            /**
             * Both stay null when the request omits them; Info values are not stored here but go
             * straight to the listener.
             */
            private String serial;
            private String action;

            @Override
            public void onObjectParsed(Request target) {
                // Runs last: when an Info member is present, onHeaderInfo has already fired from
                // the nested parse before this closing brace.
                target.onHeader(this);
            }

            @Override
            public void onArrayObjectParsed(Request target) {

            }

            @Override
            public void onNameParsed(JsonReader reader, String name, Request target) throws IOException, IllegalAccessException, InstantiationException {
                switch (name) {
                    case PARAM_SERIAL:
                        serial = reader.nextString();
                        break;

                    case PARAM_ACTION:
                        action = reader.nextString();
                        break;

                    // Starts a nested parse with a new Info callback; that call returns only when
                    // the enclosing object has no members left, so Info must be the final member,
                    // as writeObject arranges, or later names such as Serial would reach the Info
                    // callback and be skipped.
                    case PARAM_INFO:
                        parse(reader, Info.class, target);
                        break;

                    default:
                        reader.skipValue();
                        Timber.e("Unknown param, %s", name);
                }
            }

            public String getSerial() {
                return serial;
            }

            public String getAction() {
                return action;
            }

            /**
             * Leaves the request object open with a pending Info name: the caller must write
             * exactly one value next, normally Info.write, and then call completeObject. For
             * serial "7" the sequence gives {"Serial":"7","Action":"ShareLink","Info":{...}}.
             */
            static void writeObject(JsonWriter writer, String serial, String action) throws IOException {
                writer
                        .beginObject()
                        .name(PARAM_SERIAL).value(serial)
                        .name(PARAM_ACTION).value(action)
                        .name(PARAM_INFO);
            }

            /**
             * Public entry that sets Action to ShareLink, the text a parsing peer stores in
             * action.
             */
            public static void writeObject(JsonWriter writer, String serial) throws IOException {
                writeObject(writer, serial, "ShareLink");
            }

            /**
             * Closes the outer object; JsonWriter throws IllegalStateException if the Info value
             * has not been written yet, because a name is still pending.
             */
            static void completeObject(JsonWriter writer) throws IOException {
                writer.endObject();
            }

            /**
             * Drives the whole request through parse with a RequestHeader callback; Info is
             * handled by the nested call from onNameParsed.
             */
            static void parseRequest(JsonReader reader, Request request) throws IllegalAccessException, IOException, InstantiationException {
                parse(reader, RequestHeader.class, request);
            }

            /**
             * The ShareLink payload: a device id and a link. parse creates it when the header
             * meets the Info name and hands it to onHeaderInfo when its object closes.
             */
            public static class Info implements Common.ParseJsonCallback<Request> {
                /**
                 * Keys local to this payload; they do not overlap the header's Serial, Action or
                 * Info.
                 */
                private static final String PARAM_DEVICE_UUID = "DeviceUuid";
                private static final String PARAM_LINK = "Link";

                private String deviceUuid;

                private String link;

                /**
                 * Reports through onHeaderInfo rather than onHeader, keeping payload and header on
                 * separate listener methods.
                 */
                @Override
                public void onObjectParsed(Request target) {
                    target.onHeaderInfo(this);
                }

                @Override
                public void onArrayObjectParsed(Request target) {

                }

                /**
                 * Both members are read as strings; anything else is skipped and logged, and a
                 * null value makes nextString throw IllegalStateException.
                 */
                @Override
                public void onNameParsed(JsonReader reader, String name, Request target) throws IOException, IllegalAccessException, InstantiationException {
                    switch (name) {
                        case PARAM_DEVICE_UUID:
                            deviceUuid = reader.nextString();
                            break;

                        case PARAM_LINK:
                            link = reader.nextString();
                            break;

                        default:
                            reader.skipValue();
                            Timber.e("Unknown param, %s", name);
                    }
                }

                /**
                 * Writes a closed Info object, the value RequestHeader.writeObject leaves room
                 * for; keys are DeviceUuid then Link.
                 */
                public static void write(JsonWriter writer, String deviceUuid, String link) throws IOException {
                    writer
                            .beginObject()
                            .name(PARAM_DEVICE_UUID).value(deviceUuid)
                            .name(PARAM_LINK).value(link)
                            .endObject();
                }

                public String getDeviceUuid() {
                    return deviceUuid;
                }

                public String getLink() {
                    return link;
                }

                /**
                 * Compares deviceUuid and link with null-tolerant Objects.equals, matching
                 * hashCode below.
                 */
                @Override
                public boolean equals(Object object) {
                    if (this == object) return true;
                    if (object == null || getClass() != object.getClass()) return false;
                    Info info = (Info) object;
                    return Objects.equals(deviceUuid, info.deviceUuid) && Objects.equals(link, info.link);
                }

                @Override
                public int hashCode() {
                    return Objects.hash(deviceUuid, link);
                }

                @NonNull
                @Override
                public String toString() {
                    return "Info{" +
                            "deviceUuid='" + deviceUuid + '\'' +
                            ", link='" + link + '\'' +
                            '}';
                }
            }

            /**
             * Covers serial and action only; Info content is reported separately and is not part
             * of the header's equality.
             */
            @Override
            public boolean equals(Object object) {
                if (this == object) return true;
                if (object == null || getClass() != object.getClass()) return false;
                RequestHeader header = (RequestHeader) object;
                return Objects.equals(serial, header.serial) && Objects.equals(action, header.action);
            }

            @Override
            public int hashCode() {
                return Objects.hash(serial, action);
            }

            @NonNull
            @Override
            public String toString() {
                return "RequestHeader{" +
                        "serial='" + serial + '\'' +
                        ", action='" + action + '\'' +
                        '}';
            }
        }

        /**
         * Listener for a parsed ShareLink request. For one message it gets onHeaderInfo for the
         * Info object, when present, and then onHeader.
         */
        public interface Request {
            void onHeader(RequestHeader receiver);

            void onHeaderInfo(RequestHeader.Info info);
        }
    }


    /**
     * GetClipboard codecs: a flat request with the device id in a Uuid member and a plain
     * code/message reply; nothing in this exchange is nested.
     */
    public static class GetClipboard {
        /**
         * Reply header with the same three members as the other plain replies; parseResponse
         * reports it through Response.onHeader.
         */
        public static class ResponseHeader extends Common.ResponseHeader implements Common.ParseJsonCallback<Response> {
            /**
             * Named Code values for this reply; parsing does not restrict Code to them.
             */
            public static final int CODE_ERROR = -1;
            public static final int CODE_FOLDER_NOT_FOUND_OR_INACCESSIBLE = -2;

            private String serial;
            private int code;
            private String message;

            @Override
            public void onObjectParsed(Response target) {
                // Sole listener call for the reply, made at its closing brace.
                target.onHeader(this);
            }

            @Override
            public void onArrayObjectParsed(Response target) {

            }

            /**
             * Reads Serial, Code and Message; the switch compares exact, case-sensitive key text
             * after parse has trimmed surrounding spaces, so "serial" would be skipped as unknown.
             */
            @Override
            public void onNameParsed(JsonReader reader, String name, Response target) throws IOException, IllegalAccessException, InstantiationException {
                switch (name) {
                    case PARAM_SERIAL:
                        serial = reader.nextString();
                        break;

                    case PARAM_CODE:
                        code = reader.nextInt();
                        break;

                    case PARAM_MESSAGE:
                        message = reader.nextString();
                        break;

                    default:
                        reader.skipValue();
                        Timber.e("Unknown param, %s", name);
                }
            }

            public String getSerial() {
                return serial;
            }

            public int getCode() {
                return code;
            }

            public String getMessage() {
                return message;
            }

            /**
             * Public, but it declares the reflection exceptions rather than wrapping them, leaving
             * callers to handle them.
             */
            public static void parseResponse(JsonReader reader, Response response) throws IllegalAccessException, IOException, InstantiationException {
                parse(reader, ResponseHeader.class, response);
            }

            /**
             * Emits a closed reply with keys Serial, Code, Message; when serial and message are
             * non-null, parseResponse reads this output back into equal field values.
             */
            public static void write(JsonWriter writer, String serial, int code, String message) throws IOException {
                writer
                        .beginObject()
                        .name(PARAM_SERIAL).value(serial)
                        .name(PARAM_CODE).value(code)
                        .name(PARAM_MESSAGE).value(message)
                        .endObject();
            }

            @Override
            public boolean equals(Object object) {
                if (this == object) return true;
                if (object == null || getClass() != object.getClass()) return false;
                ResponseHeader header = (ResponseHeader) object;
                return code == header.code && Objects.equals(serial, header.serial) && Objects.equals(message, header.message);
            }

            @Override
            public int hashCode() {
                return Objects.hash(serial, code, message);
            }

            @NonNull
            @Override
            public String toString() {
                return "ResponseHeader{" +
                        "serial='" + serial + '\'' +
                        ", code=" + code +
                        ", message='" + message + '\'' +
                        '}';
            }
        }

        /**
         * Called once per parsed GetClipboard reply.
         */
        public interface Response {
            void onHeader(ResponseHeader receiver);
        }

        //{"Serial": "0","Action":"GetClipboard", "Uuid":""}
        public static class RequestHeader extends Common.RequestHeader implements Common.ParseJsonCallback<Request> {
            /**
             * The device id travels under the key Uuid here; DeleteFile and GetFile use the same
             * key text for a file id.
             */
            private static final String PARAM_DEVICE_UUID = "Uuid";

            /**
             * Each stays null until its member is read; a request without Uuid leaves deviceUuid
             * null.
             */
            private String serial;
            private String action;
            private String deviceUuid;

            @Override
            public void onObjectParsed(Request target) {
                // With no nested object, this is the only listener call and it sees all three
                // fields already read.
                target.onHeader(this);
            }

            @Override
            public void onArrayObjectParsed(Request target) {

            }

            @Override
            public void onNameParsed(JsonReader reader, String name, Request target) throws IOException, IllegalAccessException, InstantiationException {
                switch (name) {
                    case PARAM_SERIAL:
                        serial = reader.nextString();
                        break;

                    case PARAM_ACTION:
                        action = reader.nextString();
                        break;

                    case PARAM_DEVICE_UUID:
                        deviceUuid = reader.nextString();
                        break;

                    // Any other member, Info included, is skipped whole here, since this request
                    // has no nested payload.
                    default:
                        reader.skipValue();
                        Timber.e("Unknown param, %s", name);
                }
            }


            /**
             * Package-private form taking the Action text; writes Serial, Action and Uuid as one
             * closed object, so no completeObject step exists for this request.
             */
            static void write(JsonWriter writer, String serial, String action, String deviceUuid) throws IOException {
                writer
                        .beginObject()
                        .name(PARAM_SERIAL).value(serial)
                        .name(PARAM_ACTION).value(action)
                        .name(PARAM_DEVICE_UUID).value(deviceUuid)
                        .endObject();
            }

            /**
             * Public form that writes Action as GetClipboard.
             */
            public static void write(JsonWriter writer, String serial, String deviceUuid) throws IOException {
                write(writer, serial, "GetClipboard", deviceUuid);
            }

            /**
             * Runs parse with a RequestHeader callback; the listener receives one onHeader call.
             */
            static void parseRequest(JsonReader reader, Request request) throws IllegalAccessException, IOException, InstantiationException {
                parse(reader, RequestHeader.class, request);
            }

            public String getSerial() {
                return serial;
            }

            public String getAction() {
                return action;
            }

            public String getDeviceUuid() {
                return deviceUuid;
            }

            /**
             * Includes deviceUuid alongside serial and action, consistent with hashCode; without a
             * toString override, logging shows Object's default class-and-hash form.
             */
            @Override
            public boolean equals(Object object) {
                if (this == object) return true;
                if (object == null || getClass() != object.getClass()) return false;
                RequestHeader header = (RequestHeader) object;
                return Objects.equals(serial, header.serial) && Objects.equals(action, header.action) && Objects.equals(deviceUuid, header.deviceUuid);
            }

            @Override
            public int hashCode() {
                return Objects.hash(serial, action, deviceUuid);
            }
        }

        /**
         * Listener for a parsed GetClipboard request.
         */
        public interface Request {
            void onHeader(RequestHeader receiver);
        }
    }


    /**
     * DelFile codecs: the request names one file by id in a flat Uuid member and the reply returns
     * a code and message.
     */
    public static class DeleteFile {
        public static class ResponseHeader extends Common.ResponseHeader implements Common.ParseJsonCallback<Response> {
            public static final int CODE_SUCCESS = 0;

            private static final String PARAM_CHUNK_COUNT = "ChunkCount";
            private static final String PARAM_FILE_NAME = "Name";

            /**
             * Defaults stay in place for members the reply omits; a reply without Code reads as 0,
             * the same value as CODE_SUCCESS.
             */
            private String serial;
            private int code;
            private String message;

            @Override
            public void onObjectParsed(Response target) {
                // Called at the reply's closing brace with all members read.
                target.onHeader(this);
            }

            @Override
            public void onArrayObjectParsed(Response target) {

            }

            /**
             * Same three keys as the other plain replies; unknown keys are skipped and logged.
             */
            @Override
            public void onNameParsed(JsonReader reader, String name, Response target) throws IOException, IllegalAccessException, InstantiationException {
                switch (name) {
                    case PARAM_SERIAL:
                        serial = reader.nextString();
                        break;

                    case PARAM_CODE:
                        code = reader.nextInt();
                        break;

                    case PARAM_MESSAGE:
                        message = reader.nextString();
                        break;

                    default:
                        reader.skipValue();
                        Timber.e("Unknown param, %s", name);
                }
            }

            public String getSerial() {
                return serial;
            }

            public int getCode() {
                return code;
            }

            public String getMessage() {
                return message;
            }


            /**
             * Writes a closed reply object for parseResponse on the other side.
             */
            public static void write(JsonWriter writer, String serial, int code, String message) throws IOException {
                writer
                        .beginObject()
                        .name(PARAM_SERIAL).value(serial)
                        .name(PARAM_CODE).value(code)
                        .name(PARAM_MESSAGE).value(message)
                        .endObject();
            }

            /**
             * Converts reflection failures into InternalErrorException so the method declares only
             * IOException.
             */
            public static void parseResponse(JsonReader reader, Response response) throws IOException {
                try {
                    parse(reader, ResponseHeader.class, response);
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new InternalErrorException(e);
                }
            }


            @Override
            public boolean equals(Object object) {
                if (this == object) return true;
                if (object == null || getClass() != object.getClass()) return false;
                ResponseHeader header = (ResponseHeader) object;
                return code == header.code && Objects.equals(serial, header.serial) && Objects.equals(message, header.message);
            }

            @Override
            public int hashCode() {
                return Objects.hash(serial, code, message);
            }

            @NonNull
            @Override
            public String toString() {
                return "ResponseHeader{" +
                        "serial='" + serial + '\'' +
                        ", code=" + code +
                        ", message='" + message + '\'' +
                        '}';
            }
        }

        /**
         * Notified once per parsed DelFile reply.
         */
        public interface Response {
            void onHeader(ResponseHeader receiver);
        }

        //{"Serial":"xxxxx","Action":"DelFile","Uuid":"file-uuid"}
        public static class RequestHeader extends Common.RequestHeader implements Common.ParseJsonCallback<Request> {
            private static final String PARAM_FILE_UUID = "Uuid";

            private String serial;
            private String action;
            private String fileUuid;

            @Override
            public void onObjectParsed(Request target) {
                // Only listener call for this flat request.
                target.onHeader(this);
            }

            @Override
            public void onArrayObjectParsed(Request target) {

            }

            @Override
            public void onNameParsed(JsonReader reader, String name, Request target) throws IOException, IllegalAccessException, InstantiationException {
                switch (name) {
                    case PARAM_SERIAL:
                        serial = reader.nextString();
                        break;

                    case PARAM_ACTION:
                        action = reader.nextString();
                        break;

                    // A missing Uuid leaves fileUuid null; a present one must be a string or
                    // number for nextString to succeed.
                    case PARAM_FILE_UUID:
                        fileUuid = reader.nextString();
                        break;

                    default:
                        reader.skipValue();
                        Timber.e("Unknown param, %s", name);
                }
            }

            public String getSerial() {
                return serial;
            }

            public String getAction() {
                return action;
            }


            /**
             * Public form taking explicit Action text, writing Serial, Action and Uuid into one
             * closed object.
             */
            public static void write(JsonWriter writer, String serial, String action, String fileUuid) throws IOException {
                writer
                        .beginObject()
                        .name(PARAM_SERIAL).value(serial)
                        .name(PARAM_ACTION).value(action)
                        .name(PARAM_FILE_UUID).value(fileUuid)
                        .endObject();
            }

            /**
             * Writes Action as DelFile, the text this request uses on the wire.
             */
            public static void write(JsonWriter writer, String serial, String fileUuid) throws IOException {
                write(writer, serial, "DelFile", fileUuid);
            }

            /**
             * Parses a DelFile request into one RequestHeader and reports it through onHeader.
             */
            static void parseRequest(JsonReader reader, Request request) throws IllegalAccessException, IOException, InstantiationException {
                parse(reader, RequestHeader.class, request);
            }

            @Override
            public boolean equals(Object object) {
                if (this == object) return true;
                if (object == null || getClass() != object.getClass()) return false;
                RequestHeader header = (RequestHeader) object;
                return Objects.equals(serial, header.serial) && Objects.equals(action, header.action) && Objects.equals(fileUuid, header.fileUuid);
            }

            @Override
            public int hashCode() {
                return Objects.hash(serial, action, fileUuid);
            }

            @NonNull
            @Override
            public String toString() {
                return "RequestHeader{" +
                        "serial='" + serial + '\'' +
                        ", action='" + action + '\'' +
                        ", fileUuid='" + fileUuid + '\'' +
                        '}';
            }
        }

        /**
         * Package-private listener for a parsed DelFile request.
         */
        interface Request {
            void onHeader(RequestHeader receiver);
        }
    }

    /**
     * GetFile codecs: the request names a file by id, and the reply adds the file name and a chunk
     * count to the code and message.
     */
    public static class GetFile {
        public static class ResponseHeader extends Common.ResponseHeader implements Common.ParseJsonCallback<Response> {
            /**
             * Reply keys beyond the shared three: Name carries the file name and ChunkCount an int
             * count.
             */
            private static final String PARAM_CHUNK_COUNT = "ChunkCount";
            private static final String PARAM_FILE_NAME = "Name";

            private String serial;
            private int code;
            private String message;
            /**
             * fileName and chunkCount keep null and 0 when their members are absent.
             */
            private String fileName;
            private int chunkCount;


            @Override
            public void onObjectParsed(Response target) {
                // Runs once the reply object closes, with name and count already read.
                target.onHeader(this);
            }

            @Override
            public void onArrayObjectParsed(Response target) {

            }

            /**
             * Five keys are recognised; ChunkCount uses nextInt, so a value beyond int range
             * throws NumberFormatException.
             */
            @Override
            public void onNameParsed(JsonReader reader, String name, Response target) throws IOException, IllegalAccessException, InstantiationException {
                switch (name) {
                    case PARAM_SERIAL:
                        serial = reader.nextString();
                        break;

                    case PARAM_CODE:
                        code = reader.nextInt();
                        break;

                    case PARAM_MESSAGE:
                        message = reader.nextString();
                        break;

                    case PARAM_FILE_NAME:
                        fileName = reader.nextString();
                        break;

                    case PARAM_CHUNK_COUNT:
                        chunkCount = reader.nextInt();
                        break;

                    default:
                        reader.skipValue();
                        Timber.e("Unknown param, %s", name);
                }
            }

            public String getSerial() {
                return serial;
            }

            String getFileName() {
                return fileName;
            }

            public int getChunkCount() {
                return chunkCount;
            }

            public int getCode() {
                return code;
            }

            public String getMessage() {
                return message;
            }

            /**
             * Emits Serial, Name and ChunkCount as a closed object; Code and Message are not
             * written, so a reply parsed from this output has code 0 and a null message.
             */
            public static void write(JsonWriter writer, String serial, String fileName, int chunkCount) throws IOException {
                writer
                        .beginObject()
                        .name(PARAM_SERIAL).value(serial)
                        .name(PARAM_FILE_NAME).value(fileName)
                        .name(PARAM_CHUNK_COUNT).value(chunkCount)
                        .endObject();


            }

            /**
             * Wraps reflection failures in InternalErrorException; IOException from the reader
             * passes through unchanged.
             */
            public static void parseResponse(JsonReader reader, Response response) throws IOException {
                try {
                    parse(reader, ResponseHeader.class, response);
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new InternalErrorException(e);
                }
            }

            /**
             * Compares all five fields, reading code and message through their getters, consistent
             * with hashCode.
             */
            @Override
            public boolean equals(Object object) {
                if (this == object) return true;
                if (object == null || getClass() != object.getClass()) return false;
                ResponseHeader header = (ResponseHeader) object;
                return getCode() == header.getCode() && chunkCount== header.chunkCount && Objects.equals(serial, header.serial) && Objects.equals(getMessage(), header.getMessage()) && Objects.equals(fileName, header.fileName);
            }

            @Override
            public int hashCode() {
                return Objects.hash(serial, getCode(), getMessage(), fileName, chunkCount);
            }

            @NonNull
            @Override
            public String toString() {
                return "ResponseHeader{" +
                        "serial='" + serial + '\'' +
                        ", code=" + getCode() +
                        ", message='" + getMessage() + '\'' +
                        ", fileName='" + fileName + '\'' +
                        ", chunkCount=" + chunkCount +
                        '}';
            }
        }

        /**
         * Notified once per parsed GetFile reply.
         */
        public interface Response {
            void onHeader(ResponseHeader receiver);
        }

        //{"Serial":"xxxxx","Action":"GetFile","Uuid":"file-uuid"}
        public static class RequestHeader extends Common.RequestHeader implements Common.ParseJsonCallback<Request> {
            /**
             * File id key of the GetFile request.
             */
            private static final String PARAM_FILE_UUID = "Uuid";

            private String serial;
            private String action;
            private String fileUuid;

            @Override
            public void onObjectParsed(Request target) {
                // Sole listener call for this flat request.
                target.onHeader(this);
            }

            @Override
            public void onArrayObjectParsed(Request target) {

            }

            /**
             * Reads Serial, Action and Uuid; anything else is skipped and logged.
             */
            @Override
            public void onNameParsed(JsonReader reader, String name, Request target) throws IOException, IllegalAccessException, InstantiationException {
                switch (name) {
                    case PARAM_SERIAL:
                        serial = reader.nextString();
                        break;

                    case PARAM_ACTION:
                        action = reader.nextString();
                        break;

                    case PARAM_FILE_UUID:
                        fileUuid = reader.nextString();
                        break;

                    default:
                        reader.skipValue();
                        Timber.e("Unknown param, %s", name);
                }
            }

            public String getSerial() {
                return serial;
            }

            public String getAction() {
                return action;
            }


            /**
             * Writes Serial, Action and Uuid as one closed object using the given Action text.
             */
            public static void write(JsonWriter writer, String serial, String action, String fileUuid) throws IOException {
                writer
                        .beginObject()
                        .name(PARAM_SERIAL).value(serial)
                        .name(PARAM_ACTION).value(action)
                        .name(PARAM_FILE_UUID).value(fileUuid)
                        .endObject();

            }

            /**
             * Writes Action as GetFile.
             */
            public static void write(JsonWriter writer, String serial, String fileUuid) throws IOException {
                write(writer, serial, "GetFile", fileUuid);
            }

            /**
             * One onHeader call results per parsed request.
             */
            static void parseRequest(JsonReader reader, Request request) throws IllegalAccessException, IOException, InstantiationException {
                parse(reader, RequestHeader.class, request);
            }

            @Override
            public boolean equals(Object object) {
                if (this == object) return true;
                if (object == null || getClass() != object.getClass()) return false;
                RequestHeader header = (RequestHeader) object;
                return Objects.equals(serial, header.serial) && Objects.equals(action, header.action) && Objects.equals(fileUuid, header.fileUuid);
            }

            @Override
            public int hashCode() {
                return Objects.hash(serial, action, fileUuid);
            }

            @NonNull
            @Override
            public String toString() {
                return "RequestHeader{" +
                        "serial='" + serial + '\'' +
                        ", action='" + action + '\'' +
                        ", fileUuid='" + fileUuid + '\'' +
                        '}';
            }
        }

        /**
         * Package-private listener for a parsed GetFile request.
         */
        interface Request {
            void onHeader(RequestHeader receiver);
        }
    }

    /**
     * GetFileList codecs: a paged request carrying Offset and Limit, and a reply whose Files array
     * lists file entries, each delivered to the listener as its own FileInfo.
     */
    public static class GetFileList {

        /**
         * Reply header whose Files array is not kept in the header: parseArray turns each entry
         * into its own FileInfo and reports it at once, before onHeader fires.
         */
        public static class ResponseHeader extends Common.ResponseHeader implements Common.ParseJsonCallback<Response> {
            /**
             * Named success value for Code; a reply that omits Code also reads as 0.
             */
            public static final int CODE_SUCCESS = 0;

            /**
             * Key of the array of file entries.
             */
            private static final String PARAM_FILES = "Files";

            private String serial;
            private int code;
            private String message;

            @Override
            public void onObjectParsed(Response target) {
                // Fires after every Files entry has already gone to onHeaderFileInfo, because the
                // reply's closing brace comes last.
                target.onHeader(this);
            }

            /**
             * Stays empty: the header is the enclosing object, never an array element.
             */
            @Override
            public void onArrayObjectParsed(Response target) {
            }

            @Override
            public void onNameParsed(JsonReader reader, String name, Response target) throws IOException, IllegalAccessException, InstantiationException {
                switch (name) {
                    case PARAM_SERIAL:
                        serial = reader.nextString();
                        break;

                    case PARAM_CODE:
                        code = reader.nextInt();
                        break;

                    case PARAM_MESSAGE:
                        message = reader.nextString();
                        break;

                    // parseArray returns at the array's end, so Files may come before or after
                    // Serial, Code and Message; an empty Files array produces no onHeaderFileInfo
                    // calls.
                    case PARAM_FILES:
                        parseArray(reader, FileInfo.class, target);
                        break;

                    default:
                        reader.skipValue();
                        Timber.e("Unknown param, %s", name);
                }
            }

            public String getSerial() {
                return serial;
            }

            public int getCode() {
                return code;
            }

            public String getMessage() {
                return message;
            }

            @Override
            public boolean equals(Object object) {
                if (this == object) return true;
                if (object == null || getClass() != object.getClass()) return false;
                ResponseHeader header = (ResponseHeader) object;
                return code == header.code && Objects.equals(serial, header.serial) && Objects.equals(message, header.message);
            }

            @Override
            public int hashCode() {
                return Objects.hash(serial, code, message);
            }

            @NonNull
            @Override
            public String toString() {
                return "ResponseHeader{" +
                        "serial='" + serial + '\'' +
                        ", code=" + code +
                        ", message='" + message + '\'' +
                        '}';
            }

            /**
             * Opens the reply object and its Files array, leaving both open: the caller writes
             * each entry with FileInfo.write, then calls completeObject. With two entries the
             * output is {"Serial":...,"Code":...,"Message":...,"Files":[{...},{...}]}.
             */
            static void writeObject(JsonWriter writer, String serial, int code, String message) throws IOException {
                writer
                        .beginObject()
                        .name(PARAM_SERIAL).value(serial)
                        .name(PARAM_CODE).value(code)
                        .name(PARAM_MESSAGE).value(message)
                        .name(PARAM_FILES).beginArray();
            }

            /**
             * Closes the array first and then the object, in reverse of how writeObject opened
             * them; swapping the two calls makes JsonWriter throw IllegalStateException.
             */
            static void completeObject(JsonWriter writer) throws IOException {
                writer.endArray().endObject();
            }

            /**
             * Wraps reflection failures in InternalErrorException and leaves IOException as is.
             */
            public static void parseResponse(JsonReader reader, Response response) throws IOException {
                try {
                    parse(reader, ResponseHeader.class, response);
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new InternalErrorException(e);
                }
            }

            /**
             * One Files entry. Each array element gets a fresh instance, so an element missing
             * Size reports 0 rather than the previous element's size, and the parser does not
             * reuse an object after handing it to the listener.
             */
            public static class FileInfo implements Common.ParseJsonCallback<Response> {
                /**
                 * Entry keys; DateTime is the one member whose value may be a string or a number.
                 */
                private static final String PARAM_UUID = "Uuid";
                private static final String PARAM_NAME = "Name";
                private static final String PARAM_SIZE = "Size";
                private static final String PARAM_DATE_TIME = "DateTime";
                private static final String PARAM_FILE_TYPE = "FileType";

                private String uuid;
                private String name;
                private long size;
                /**
                 * Whole value returned by parseStringLong; a fractional number only reaches it
                 * with LeService.isMac set, and then cut at the dot.
                 */
                private long date;
                private int fileType;

                /**
                 * Empty because parseArray, the only helper that builds entries, reports them
                 * through onArrayObjectParsed.
                 */
                @Override
                public void onObjectParsed(Response target) {
                }

                @Override
                public void onArrayObjectParsed(Response target) {
                    // Delivers this entry to the listener the moment its object closes.
                    target.onHeaderFileInfo(this);
                }

                /**
                 * Uuid and Name are strings, FileType an int and Size a long; a Size beyond long
                 * range or with a fraction makes nextLong throw NumberFormatException.
                 */
                @Override
                public void onNameParsed(JsonReader reader, String name, Response target) throws IOException {
                    switch (name) {
                        case PARAM_UUID:
                            uuid = reader.nextString();
                            break;

                        case PARAM_NAME:
                            this.name = reader.nextString();
                            break;

                        case PARAM_FILE_TYPE:
                            fileType = reader.nextInt();
                            break;

                        case PARAM_SIZE:
                            size = reader.nextLong();
                            break;

                        // Goes through parseStringLong because write emits DateTime as a string; a
                        // number is read too, and null gives 0.
                        case PARAM_DATE_TIME:
                            date = SocketJson.parseStringLong(reader);
                            break;

                        default:
                            reader.skipValue();
                            Timber.e("Unknown param, %s", name);
                    }
                }

                /**
                 * Writes one closed entry and returns the writer for chaining. DateTime is written
                 * as a decimal string: date 1234 becomes "1234", which parseStringLong reads back
                 * through its STRING branch.
                 */
                public static JsonWriter write(JsonWriter writer, String uuid, String name, long size, long date, int fileType) throws IOException {
                    return writer
                            .beginObject()
                            .name(PARAM_UUID).value(uuid)
                            .name(PARAM_NAME).value(name)
                            .name(PARAM_SIZE).value(size)
                            .name(PARAM_DATE_TIME).value(Long.toString(date))
                            .name(PARAM_FILE_TYPE).value(fileType)
                            .endObject();
                }

                public String getUuid() {
                    return uuid;
                }

                public String getName() {
                    return name;
                }

                public long getSize() {
                    return size;
                }

                public long getDate() {
                    return date;
                }

                public int getFileType() {
                    return fileType;
                }

                @Override
                public boolean equals(Object object) {
                    if (this == object) return true;
                    if (object == null || getClass() != object.getClass()) return false;
                    FileInfo info = (FileInfo) object;
                    return size == info.size && date == info.date && fileType == info.fileType && Objects.equals(uuid, info.uuid) && Objects.equals(name, info.name);
                }

                @Override
                public int hashCode() {
                    return Objects.hash(uuid, name, size, date, fileType);
                }

                @NonNull
                @Override
                public String toString() {
                    return "FileInfo{" +
                            "uuid='" + uuid + '\'' +
                            ", name='" + name + '\'' +
                            ", size=" + size +
                            ", date=" + date +
                            ", fileType=" + fileType +
                            '}';
                }
            }
        }

        /**
         * Listener for a GetFileList reply: onHeaderFileInfo once per Files entry in array order,
         * then onHeader when the reply closes.
         */
        public interface Response {
            void onHeader(ResponseHeader receiver);

            void onHeaderFileInfo(ResponseHeader.FileInfo item);
        }

        /**
         * Paged list request; Offset and Limit are plain ints with no range check here.
         */
        public static class RequestHeader extends Common.RequestHeader implements Common.ParseJsonCallback<Request> {

            /**
             * Request keys; the device id again travels under Uuid.
             */
            private static final String PARAM_DEVICE_UUID = "Uuid";
            private static final String PARAM_OFFSET = "Offset";
            private static final String PARAM_LIMIT = "Limit";

            private String serial;
            private String action;
            private String deviceUuid;
            /**
             * Both are 0 when omitted.
             */
            private int offset;
            private int limit;


            @Override
            public void onObjectParsed(Request target) {
                // Only listener call for the request, made with all five fields read.
                target.onHeader(this);
            }

            @Override
            public void onArrayObjectParsed(Request target) {

            }

            @Override
            public void onNameParsed(JsonReader reader, String name, Request target) throws IOException, IllegalAccessException, InstantiationException {
                switch (name) {
                    case PARAM_SERIAL:
                        serial = reader.nextString();
                        break;

                    case PARAM_ACTION:
                        action = reader.nextString();
                        break;

                    case PARAM_DEVICE_UUID:
                        deviceUuid = reader.nextString();
                        break;

                    // nextInt throws NumberFormatException for values that are fractional or
                    // beyond int range, e.g. 3000000000.
                    case PARAM_OFFSET:
                        offset = reader.nextInt();
                        break;

                    case PARAM_LIMIT:
                        limit = reader.nextInt();
                        break;

                    default:
                        reader.skipValue();
                        Timber.e("Unknown param, %s", name);
                }
            }

            public String getSerial() {
                return serial;
            }

            public String getAction() {
                return action;
            }

            public String getDeviceUuid() {
                return deviceUuid;
            }

            public int getOffset() {
                return offset;
            }

            public int getLimit() {
                return limit;
            }

            /**
             * Writes one closed object with Serial, Action, Uuid, Offset and Limit; offset and
             * limit are written as given, negatives included.
             */
            public static void write(JsonWriter writer, String serial, String action, String deviceUuid, int offset, int limit) throws IOException {
                writer
                        .beginObject()
                        .name(PARAM_SERIAL).value(serial)
                        .name(PARAM_ACTION).value(action)
                        .name(PARAM_DEVICE_UUID).value(deviceUuid)
                        .name(PARAM_OFFSET).value(offset)
                        .name(PARAM_LIMIT).value(limit)
                        .endObject();
            }

            /**
             * Writes Action as GetFileList.
             */
            public static void write(JsonWriter writer, String serial, String deviceUuid, int offset, int limit) throws IOException {
                write(writer, serial, "GetFileList", deviceUuid, offset, limit);
            }

            /**
             * Parses a request into one RequestHeader reported through onHeader.
             */
            static void parseRequest(JsonReader reader, Request request) throws IllegalAccessException, IOException, InstantiationException {
                parse(reader, RequestHeader.class, request);
            }

            @NonNull
            @Override
            public String toString() {
                return "RequestHeader{" +
                        "serial='" + serial + '\'' +
                        ", action='" + action + '\'' +
                        ", deviceUuid='" + deviceUuid + '\'' +
                        ", offset=" + offset +
                        ", limit=" + limit +
                        '}';
            }

            /**
             * Equality covers all five fields, consistent with hashCode.
             */
            @Override
            public boolean equals(Object object) {
                if (this == object) return true;
                if (object == null || getClass() != object.getClass()) return false;
                RequestHeader header = (RequestHeader) object;
                return offset == header.offset && limit == header.limit && Objects.equals(serial, header.serial) && Objects.equals(action, header.action) && Objects.equals(deviceUuid, header.deviceUuid);
            }

            @Override
            public int hashCode() {
                return Objects.hash(serial, action, deviceUuid, offset, limit);
            }

        }

        /**
         * Package-private listener for a parsed GetFileList request.
         */
        interface Request {
            void onHeader(RequestHeader receiver);
        }
    }

    /**
     * CustomMsg codecs: the request wraps its text in an Info object, and the reply is the plain
     * Serial, Code and Message triple.
     */
    public static class CustomMessage {

        /**
         * Plain reply header; parseResponse reports it through onHeader.
         */
        public static class ResponseHeader extends Common.ResponseHeader implements Common.ParseJsonCallback<Response> {
            /**
             * Named success value for Code; a reply without Code also reads as 0.
             */
            public static final int CODE_SUCCESS = 0;

            private String serial;
            private int code;
            private String message;

            @Override
            public void onObjectParsed(Response target) {
                // Called when the reply object closes, after all its members are read.
                target.onHeader(this);
            }

            @Override
            public void onArrayObjectParsed(Response target) {

            }

            /**
             * Reads the three shared keys and skips the rest with a log line.
             */
            @Override
            public void onNameParsed(JsonReader reader, String name, Response target) throws IOException, IllegalAccessException, InstantiationException {
                switch (name) {
                    case PARAM_SERIAL:
                        serial = reader.nextString();
                        break;

                    case PARAM_CODE:
                        code = reader.nextInt();
                        break;

                    case PARAM_MESSAGE:
                        message = reader.nextString();
                        break;

                    default:
                        reader.skipValue();
                        Timber.e("Unknown param, %s", name);
                }
            }

            public String getSerial() {
                return serial;
            }

            public int getCode() {
                return code;
            }

            public String getMessage() {
                return message;
            }

            /**
             * Reflection failures become InternalErrorException; reader IOExceptions propagate
             * unchanged.
             */
            public static void parseResponse(JsonReader reader, Response response) throws IOException {
                try {
                    parse(reader, ResponseHeader.class, response);
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new InternalErrorException(e);
                }
            }

            /**
             * Emits a closed reply object with keys in the order Serial, Code, Message.
             */
            public static void write(JsonWriter writer, String serial, int code, String message) throws IOException {
                writer
                        .beginObject()
                        .name(PARAM_SERIAL).value(serial)
                        .name(PARAM_CODE).value(code)
                        .name(PARAM_MESSAGE).value(message)
                        .endObject();
            }

            @Override
            public boolean equals(Object object) {
                if (this == object) return true;
                if (object == null || getClass() != object.getClass()) return false;
                ResponseHeader header = (ResponseHeader) object;
                return code == header.code && Objects.equals(serial, header.serial) && Objects.equals(message, header.message);
            }

            @Override
            public int hashCode() {
                return Objects.hash(serial, code, message);
            }

            @NonNull
            @Override
            public String toString() {
                return "ResponseHeader{" +
                        "serial='" + serial + '\'' +
                        ", code=" + code +
                        ", message='" + message + '\'' +
                        '}';
            }
        }

        /**
         * Notified once per parsed CustomMsg reply.
         */
        public interface Response {
            void onHeader(ResponseHeader receiver);
        }

        /**
         * Request header whose payload is the Info object; the header's own fields are only serial
         * and action.
         */
        public static class RequestHeader extends Common.RequestHeader implements Common.ParseJsonCallback<Request> {
            private String serial;
            private String action;

            @Override
            public void onObjectParsed(Request target) {
                // Fires after onHeaderInfo when the request carries Info, since the header object
                // closes last.
                target.onHeader(this);
            }

            @Override
            public void onArrayObjectParsed(Request target) {

            }

            @Override
            public void onNameParsed(JsonReader reader, String name, Request target) throws IOException, IllegalAccessException, InstantiationException {
                switch (name) {
                    case PARAM_SERIAL:
                        serial = reader.nextString();
                        break;

                    case PARAM_ACTION:
                        action = reader.nextString();
                        break;

                    // Nested Info is parsed by a second parse call; as with the other Info
                    // payloads it must be the final member so the nested call ends at the header's
                    // closing brace.
                    case PARAM_INFO:
                        parse(reader, Info.class, target);
                        break;


                    default:
                        reader.skipValue();
                        Timber.e("Unknown param, %s", name);
                }
            }

            public String getSerial() {
                return serial;
            }

            public String getAction() {
                return action;
            }

            /**
             * Opens the request and writes a pending Info name; the caller writes the Info value,
             * typically with Info.write, then calls completeObject.
             */
            static void writeObject(JsonWriter writer, String serial, String action) throws IOException {
                writer
                        .beginObject()
                        .name(PARAM_SERIAL).value(serial)
                        .name(PARAM_ACTION).value(action)
                        .name(PARAM_INFO);
            }

            public static void writeObject(JsonWriter writer, String serial) throws IOException {
                // Writes Action as CustomMsg.
                writeObject(writer, serial, "CustomMsg");
            }

            /**
             * Closes the request object after the Info value; calling it earlier makes JsonWriter
             * throw IllegalStateException.
             */
            public static void completeObject(JsonWriter writer) throws IOException {
                writer.endObject();
            }

            /**
             * Parses a request; onHeaderInfo and then onHeader reach the listener.
             */
            static void parseRequest(JsonReader reader, Request request) throws IllegalAccessException, IOException, InstantiationException {
                parse(reader, RequestHeader.class, request);
            }

            /**
             * Payload of a CustomMsg request, read from the Info object with a fresh instance per
             * message.
             */
            public static class Info implements Common.ParseJsonCallback<Request> {
                /**
                 * Keys that onNameParsed reads.
                 */
                private static final String PARAM_TITLE = "Title";
                private static final String PARAM_MESSAGE = "Message";
                /**
                 * Keys that write emits.
                 */
                private static final String PARAM_DATA = "Data";
                private static final String PARAM_MESSAGE_CODE = "MsgCode";

                private String title;
                private String message;


                @Override
                public void onObjectParsed(Request target) {
                    // Delivers the payload before the enclosing header reaches onHeader.
                    target.onHeaderInfo(this);
                }

                @Override
                public void onArrayObjectParsed(Request target) {

                }

                /**
                 * Reads Title and Message as strings; every other key is skipped whole and logged.
                 */
                @Override
                public void onNameParsed(JsonReader reader, String name, Request target) throws IOException, IllegalAccessException, InstantiationException {
                    switch (name) {
                        case PARAM_TITLE:
                            title = reader.nextString();
                            break;

                        case PARAM_MESSAGE:
                            message = reader.nextString();
                            break;

                        default:
                            reader.skipValue();
                            Timber.e("Unknown param, %s", name);
                    }
                }

                public String getTitle() {
                    return title;
                }

                public String getMessage() {
                    return message;
                }

                @Override
                public boolean equals(Object object) {
                    if (this == object) return true;
                    if (object == null || getClass() != object.getClass()) return false;
                    Info info = (Info) object;
                    return Objects.equals(title, info.title) && Objects.equals(message, info.message);
                }

                @Override
                public int hashCode() {
                    return Objects.hash(title, message);
                }

                @NonNull
                @Override
                public String toString() {
                    return "Info{" +
                            "title='" + title + '\'' +
                            ", message='" + message + '\'' +
                            '}';
                }

                /**
                 * Writes a closed Info object with MsgCode set to the fixed long 1, followed by
                 * Data holding the message text.
                 */
                public static void write(JsonWriter writer, String title, String message) throws IOException {
                    writer
                            .beginObject()
                            .name(PARAM_MESSAGE_CODE).value(1L)
                            .name(PARAM_DATA).value(message)
                            .endObject();
                }
            }


            /**
             * Header equality covers serial and action; the payload is not included.
             */
            @Override
            public boolean equals(Object object) {
                if (this == object) return true;
                if (object == null || getClass() != object.getClass()) return false;
                RequestHeader header = (RequestHeader) object;
                return Objects.equals(serial, header.serial) && Objects.equals(action, header.action);
            }

            @Override
            public int hashCode() {
                return Objects.hash(serial, action);
            }

            @NonNull
            @Override
            public String toString() {
                return "RequestHeader{" +
                        "serial='" + serial + '\'' +
                        ", action='" + action + '\'' +
                        '}';
            }
        }

        /**
         * Listener for a parsed CustomMsg request: onHeaderInfo for the payload, then onHeader.
         */
        public interface Request {
            void onHeader(RequestHeader receiver);

            void onHeaderInfo(RequestHeader.Info info);
        }
    }

    /**
     * Codecs for the server status query: the request is just Serial and Action, and the reply
     * carries status flags, free space and two storage paths.
     */
    public static class GetServerInfo {
        /**
         * Status reply; each recognised member fills one field, and parseResponse reports the
         * filled header through onHeader.
         */
        public static class ResponseHeader extends Common.ResponseHeader implements Common.ParseJsonCallback<Response> {
            /**
             * Named success value for Code; an omitted Code also reads as 0.
             */
            public static final int CODE_SUCCESS = 0;

            /**
             * Wire keys for the status members; each is matched exactly, so the spelling in each
             * constant is what the peer must send.
             */
            private static final String PARAM_CHARGING = "Charging";
            private static final String PARAM_FOLDER_NOT_FOUND_OR_INACCESSIBLE = "FolderNotFoundOrInaccessible";
            private static final String PARAM_AVAILABLE_FREE_SPACE = "AvailableFreeSpace";
            private static final String PARAM_SERVER_STORAGE_LOCATION = "ServerStorageLocation";
            private static final String PARAM_SERVER_DB_LOCATION = "ServerDbLocation";
            private static final String PARAM_BUSY_FOR_SHEL_OPERATION = "IsBusyForShellOperation";
            private static final String PARAM_BUSY_FOR_FILE_TRANSFER = "IsBusyForFileTransfer";
            private static final String PARAM_OUR_SD = "IsOurSd";
            private static final String PARAM_BLE_CONNECTED = "IsBleConected";
            private static final String PARAM_BACKUP_MODE = "IsBackupMode";
            private static final String PARAM_WIFI_READY = "IsWifiReady";

            private String serial;
            private int code;
            private String message;
            /**
             * Each flag defaults to false and each count or path to 0 or null when the reply omits
             * it, since a new instance is made per reply.
             */
            private boolean charging;
            private boolean folderNotFoundOrInaccessible;
            private long availableFreeSpace;
            private String serverStorageLocation;
            private String serverDbLocation;
            private boolean busyForShellOperation;
            private boolean busyForFileTransfer;
            private boolean ourSd;
            private boolean bleConnected;
            private boolean backupMode;
            private boolean wifiReady;

            @Override
            public void onObjectParsed(Response target) {
                // Fires once all status members present have been stored.
                target.onHeader(this);
            }

            @Override
            public void onArrayObjectParsed(Response target) {

            }

            /**
             * The eight boolean members go through nextBoolean, which accepts only JSON true or
             * false and throws IllegalStateException for a quoted "true".
             */
            @Override
            public void onNameParsed(JsonReader reader, String name, Response target) throws IOException, IllegalAccessException, InstantiationException {
                switch (name) {
                    case PARAM_SERIAL:
                        serial = reader.nextString();
                        break;

                    case PARAM_CODE:
                        code = reader.nextInt();
                        break;

                    case PARAM_MESSAGE:
                        message = reader.nextString();
                        break;

                    case PARAM_CHARGING:
                        charging = reader.nextBoolean();
                        break;

                    case PARAM_FOLDER_NOT_FOUND_OR_INACCESSIBLE:
                        folderNotFoundOrInaccessible = reader.nextBoolean();
                        break;

                    // nextLong holds values past int range; a fraction or a value past long range
                    // makes it throw NumberFormatException.
                    case PARAM_AVAILABLE_FREE_SPACE:
                        availableFreeSpace = reader.nextLong();
                        break;

                    case PARAM_SERVER_STORAGE_LOCATION:
                        serverStorageLocation = reader.nextString();
                        break;

                    case PARAM_SERVER_DB_LOCATION:
                        serverDbLocation = reader.nextString();
                        break;

                    case PARAM_BUSY_FOR_SHEL_OPERATION:
                        busyForShellOperation = reader.nextBoolean();
                        break;

                    case PARAM_BUSY_FOR_FILE_TRANSFER:
                        busyForFileTransfer = reader.nextBoolean();
                        break;

                    case PARAM_OUR_SD:
                        ourSd = reader.nextBoolean();
                        break;

                    case PARAM_BLE_CONNECTED:
                        bleConnected = reader.nextBoolean();
                        break;

                    case PARAM_BACKUP_MODE:
                        backupMode = reader.nextBoolean();
                        break;

                    case PARAM_WIFI_READY:
                        wifiReady = reader.nextBoolean();
                        break;

                    default:
                        reader.skipValue();
                        Timber.e("Unknown param, %s", name);
                }
            }

            public String getSerial() {
                return serial;
            }

            public int getCode() {
                return code;
            }

            public String getMessage() {
                return message;
            }

            public boolean isCharging() {
                return charging;
            }

            public boolean isFolderNotFoundOrInaccessible() {
                return folderNotFoundOrInaccessible;
            }

            public long getAvailableFreeSpace() {
                return availableFreeSpace;
            }

            public String getServerStorageLocation() {
                return serverStorageLocation;
            }

            public String getServerDbLocation() {
                return serverDbLocation;
            }

            public boolean isBusyForShellOperation() {
                return busyForShellOperation;
            }

            public boolean isBusyForFileTransfer() {
                return busyForFileTransfer;
            }

            public boolean isOurSd() {
                return ourSd;
            }

            /**
             * Wraps reflection failures in InternalErrorException.
             */
            public static void parseResponse(JsonReader reader, Response response) throws IOException {
                try {
                    parse(reader, ResponseHeader.class, response);
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new InternalErrorException(e);
                }
            }

            /**
             * Writes all fourteen members as one closed object in the order of the parameters;
             * parsing does not depend on that order.
             */
            public static void write(JsonWriter writer, String serial, int code, String message, boolean charging, boolean folderNotFoundOrInaccessible, long availableFreeSpace, String serverStorageLocation, String serverDbLocation, boolean busyForShellOperation, boolean busyForFileTransfer, boolean ourSd, boolean bleConnected, boolean backupMode, boolean wifiReady) throws IOException {
                writer
                        .beginObject()
                        .name(PARAM_SERIAL).value(serial)
                        .name(PARAM_CODE).value(code)
                        .name(PARAM_MESSAGE).value(message)
                        .name(PARAM_CHARGING).value(charging)
                        .name(PARAM_FOLDER_NOT_FOUND_OR_INACCESSIBLE).value(folderNotFoundOrInaccessible)
                        .name(PARAM_AVAILABLE_FREE_SPACE).value(availableFreeSpace)
                        .name(PARAM_SERVER_STORAGE_LOCATION).value(serverStorageLocation)
                        .name(PARAM_SERVER_DB_LOCATION).value(serverDbLocation)
                        .name(PARAM_BUSY_FOR_SHEL_OPERATION).value(busyForShellOperation)
                        .name(PARAM_BUSY_FOR_FILE_TRANSFER).value(busyForFileTransfer)
                        .name(PARAM_OUR_SD).value(ourSd)
                        .name(PARAM_BLE_CONNECTED).value(bleConnected)
                        .name(PARAM_BACKUP_MODE).value(backupMode)
                        .name(PARAM_WIFI_READY).value(wifiReady)
                        .endObject();
            }

            public boolean isBleConnected() {
                return bleConnected;
            }

            public boolean isBackupMode() {
                return backupMode;
            }

            public boolean isWifiReady() {
                return wifiReady;
            }

            @Override
            public boolean equals(Object object) {
                if (this == object) return true;
                if (object == null || getClass() != object.getClass()) return false;
                ResponseHeader header = (ResponseHeader) object;
                // Equality covers all fourteen fields, matching hashCode.
                return code == header.code && charging == header.charging && folderNotFoundOrInaccessible == header.folderNotFoundOrInaccessible && availableFreeSpace == header.availableFreeSpace && busyForShellOperation == header.busyForShellOperation && busyForFileTransfer == header.busyForFileTransfer && ourSd == header.ourSd && bleConnected == header.bleConnected && backupMode == header.backupMode && wifiReady == header.wifiReady && Objects.equals(serial, header.serial) && Objects.equals(message, header.message) && Objects.equals(serverStorageLocation, header.serverStorageLocation) && Objects.equals(serverDbLocation, header.serverDbLocation);
            }

            @Override
            public int hashCode() {
                return Objects.hash(serial, code, message, charging, folderNotFoundOrInaccessible, availableFreeSpace, serverStorageLocation, serverDbLocation, busyForShellOperation, busyForFileTransfer, ourSd, bleConnected, backupMode, wifiReady);
            }

            @NonNull
            @Override
            public String toString() {
                return "ResponseHeader{" +
                        "serial='" + serial + '\'' +
                        ", code=" + code +
                        ", message='" + message + '\'' +
                        ", charging=" + charging +
                        ", folderNotFoundOrInaccessible=" + folderNotFoundOrInaccessible +
                        ", availableFreeSpace=" + availableFreeSpace +
                        ", serverStorageLocation='" + serverStorageLocation + '\'' +
                        ", serverDbLocation='" + serverDbLocation + '\'' +
                        ", busyForShellOperation=" + busyForShellOperation +
                        ", busyForFileTransfer=" + busyForFileTransfer +
                        ", ourSd=" + ourSd +
                        ", bleConnected=" + bleConnected +
                        ", backupMode=" + backupMode +
                        ", wifiReady=" + wifiReady +
                        '}';
            }
        }

        /**
         * Notified once per parsed status reply.
         */
        public interface Response {
            void onHeader(ResponseHeader receiver);
        }

        /**
         * Status request: just Serial and Action, with no payload.
         */
        public static class RequestHeader extends Common.RequestHeader implements Common.ParseJsonCallback<Request> {
            private String serial;
            private String action;

            @Override
            public void onObjectParsed(Request target) {
                // Only listener call for the request.
                target.onHeader(this);
            }

            @Override
            public void onArrayObjectParsed(Request target) {

            }

            @Override
            public void onNameParsed(JsonReader reader, String name, Request target) throws IOException, IllegalAccessException, InstantiationException {
                switch (name) {
                    case PARAM_SERIAL:
                        serial = reader.nextString();
                        break;

                    case PARAM_ACTION:
                        action = reader.nextString();
                        break;

                    // Any payload member, Info included, is skipped and logged because this
                    // request defines none.
                    default:
                        reader.skipValue();
                        Timber.e("Unknown param, %s", name);
                }
            }

            /**
             * Package-private form taking the Action text; writes one closed object.
             */
            static void write(JsonWriter writer, String serial, String action) throws IOException {
                writer
                        .beginObject()
                        .name(PARAM_SERIAL).value(serial)
                        .name(PARAM_ACTION).value(action)
                        .endObject();
            }

            public String getSerial() {
                return serial;
            }

            public String getAction() {
                return action;
            }

            @Override
            public boolean equals(Object object) {
                if (this == object) return true;
                if (object == null || getClass() != object.getClass()) return false;
                RequestHeader header = (RequestHeader) object;
                return Objects.equals(serial, header.serial) && Objects.equals(action, header.action);
            }

            @Override
            public int hashCode() {
                return Objects.hash(serial, action);
            }

            @NonNull
            @Override
            public String toString() {
                return "RequestHeader{" +
                        "serial='" + serial + '\'' +
                        ", action='" + action + '\'' +
                        '}';
            }

            /**
             * Writes Action as SrvInfo, the action text of this request.
             */
            public static void write(JsonWriter writer, String serial) throws IOException {
                write(writer, serial, "SrvInfo");
            }

            /**
             * Parses the request into one RequestHeader reported through onHeader.
             */
            static void parseRequest(JsonReader reader, Request request) throws IllegalAccessException, IOException, InstantiationException {
                parse(reader, RequestHeader.class, request);
            }
        }

        /**
         * Listener for a parsed status request.
         */
        public interface Request {
            void onHeader(RequestHeader receiver);
        }
    }

    /**
     * Codecs for a records query whose request lists ids as a plain string array inside Info and
     * whose reply returns Uuids entries carrying id, name and size.
     */
    public static class QueryRecordsInfo {
        /**
         * Reply header whose Uuids array is delivered entry by entry as Uuid objects before
         * onHeader fires.
         */
        public static class ResponseHeader extends Common.ResponseHeader implements Common.ParseJsonCallback<Response> {
            /**
             * Named failure values for Code; parsing stores any int.
             */
            public static final int CODE_ERROR = -1;
            public static final int CODE_FOLDER_NOT_FOUND_OR_INACCESSIBLE = -2;

            /**
             * Key of the reply's array of record entries.
             */
            private static final String PARAM_UUIDS = "Uuids";

            private String serial;
            private int code;
            private String message;

            @Override
            public void onObjectParsed(Response target) {
                // Fires after every Uuids entry has reached onHeaderUuid, since the reply object
                // closes last.
                target.onHeader(this);
            }

            @Override
            public void onArrayObjectParsed(Response target) {

            }

            @Override
            public void onNameParsed(JsonReader reader, String name, Response target) throws IOException, IllegalAccessException, InstantiationException {
                switch (name) {
                    case PARAM_SERIAL:
                        serial = reader.nextString();
                        break;

                    case PARAM_CODE:
                        code = reader.nextInt();
                        break;

                    case PARAM_MESSAGE:
                        message = reader.nextString();
                        break;

                    // parseArray returns at the array's end, so Uuids may appear anywhere among
                    // the reply members; an empty array gives no onHeaderUuid calls.
                    case PARAM_UUIDS:
                        parseArray(reader, Uuid.class, target);
                        break;

                    default:
                        reader.skipValue();
                        Timber.e("Unknown param, %s", name);
                }
            }

            public String getSerial() {
                return serial;
            }

            public int getCode() {
                return code;
            }

            public String getMessage() {
                return message;
            }

            /**
             * Declares the reflection exceptions rather than wrapping them.
             */
            public static void parseResponse(JsonReader reader, Response response) throws IllegalAccessException, IOException, InstantiationException {
                parse(reader, ResponseHeader.class, response);
            }

            /**
             * Writes Serial, Code and Message as a closed object; no Uuids array is written by
             * this method.
             */
            public static void write(JsonWriter writer, String serial, int code, String message) throws IOException {
                writer
                        .beginObject()
                        .name(PARAM_SERIAL).value(serial)
                        .name(PARAM_CODE).value(code)
                        .name(PARAM_MESSAGE).value(message)
                        .endObject();
            }

            @Override
            public boolean equals(Object object) {
                if (this == object) return true;
                if (object == null || getClass() != object.getClass()) return false;
                ResponseHeader header = (ResponseHeader) object;
                return code == header.code && Objects.equals(serial, header.serial) && Objects.equals(message, header.message);
            }

            @Override
            public int hashCode() {
                return Objects.hash(serial, code, message);
            }

            @NonNull
            @Override
            public String toString() {
                return "ResponseHeader{" +
                        "serial='" + serial + '\'' +
                        ", code=" + code +
                        ", message='" + message + '\'' +
                        '}';
            }

            /**
             * One record entry of the reply, built fresh for each array element.
             */
            public static class Uuid implements Common.ParseJsonCallback<Response> {
                /**
                 * Entry keys: id, name and size.
                 */
                private static final String PARAM_UUID = "Uuid";
                private static final String PARAM_NAME = "Name";
                private static final String PARAM_SIZE = "Size";

                private String uuid;
                private String name;
                private long size;

                /**
                 * Empty because entries arrive only through parseArray's onArrayObjectParsed.
                 */
                @Override
                public void onObjectParsed(Response target) {
                }

                @Override
                public void onArrayObjectParsed(Response target) {
                    // Delivers the entry to the listener as soon as its object closes.
                    target.onHeaderUuid(this);
                }

                /**
                 * Reads Uuid and Name as strings and Size as a long.
                 */
                @Override
                public void onNameParsed(JsonReader reader, String name, Response target) throws IOException {
                    switch (name) {
                        case PARAM_UUID:
                            uuid = reader.nextString();
                            break;

                        case PARAM_NAME:
                            this.name = reader.nextString();
                            break;

                        case PARAM_SIZE:
                            size = reader.nextLong();
                            break;

                        // Unknown names are neither read nor skipped here: parseArray's loop
                        // consumes a scalar value itself, but an object value would start a new
                        // Uuid instance in this one's place and report it through onHeaderUuid.
                        default:
                            break;
                    }
                }

                public String getUuid() {
                    return uuid;
                }

                public String getName() {
                    return name;
                }

                public long getSize() {
                    return size;
                }

                /**
                 * Writes one closed entry of the Uuids array.
                 */
                public static void write(JsonWriter writer, String uuid, String name, long size) throws IOException {
                    writer
                            .beginObject()
                            .name(PARAM_UUID).value(uuid)
                            .name(PARAM_NAME).value(name)
                            .name(PARAM_SIZE).value(size)
                            .endObject();
                }

                @Override
                public boolean equals(Object object) {
                    if (this == object) return true;
                    if (object == null || getClass() != object.getClass()) return false;
                    Uuid uuid1 = (Uuid) object;
                    return size == uuid1.size && Objects.equals(uuid, uuid1.uuid) && Objects.equals(name, uuid1.name);
                }

                @Override
                public int hashCode() {
                    return Objects.hash(uuid, name, size);
                }

                @NonNull
                @Override
                public String toString() {
                    return "Uuid{" +
                            "uuid='" + uuid + '\'' +
                            ", name='" + name + '\'' +
                            ", size=" + size +
                            '}';
                }
            }
        }

        /**
         * Listener for the reply: onHeaderUuid per entry in array order, then onHeader.
         */
        public interface Response {
            void onHeader(ResponseHeader receiver);

            void onHeaderUuid(ResponseHeader.Uuid item);
        }

        /**
         * Request header whose Info payload holds a plain list of id strings.
         */
        public static class RequestHeader extends Common.RequestHeader implements Common.ParseJsonCallback<Request> {
            private String serial;
            private String action;

            @Override
            public void onObjectParsed(Request target) {
                // Fires last, after onHeaderInfoUuid for each id and onHeaderInfo for the payload.
                target.onHeader(this);
            }

            @Override
            public void onArrayObjectParsed(Request target) {

            }

            @Override
            public void onNameParsed(JsonReader reader, String name, Request target) throws IOException, IllegalAccessException, InstantiationException {
                switch (name) {
                    case PARAM_SERIAL:
                        serial = reader.nextString();
                        break;

                    case PARAM_ACTION:
                        action = reader.nextString();
                        break;

                    // Nested parse with an Info callback; Info must close the request as its final
                    // member.
                    case PARAM_INFO:
                        parse(reader, Info.class, target);
                        break;

                    default:
                        reader.skipValue();
                        Timber.e("Unknown param, %s", name);
                }
            }

            public String getSerial() {
                return serial;
            }

            public String getAction() {
                return action;
            }

            /**
             * Opens the request with a pending Info name; the caller continues with
             * Info.writeObject, the id strings, Info.completeObject and then completeObject.
             */
            static void writeObject(JsonWriter writer, String serial, String action) throws IOException {
                writer
                        .beginObject()
                        .name(PARAM_SERIAL).value(serial)
                        .name(PARAM_ACTION).value(action)
                        .name(PARAM_INFO);
            }

            /**
             * Writes the Action text ReportError.
             */
            public static void writeObject(JsonWriter writer, String serial) throws IOException {
                writeObject(writer, serial, "ReportError");
            }

            /**
             * Closes the request object once the Info object is complete.
             */
            public static void completeObject(JsonWriter writer) throws IOException {
                writer.endObject();
            }

            /**
             * Parses a request; the listener hears each id, then the Info object, then the header.
             */
            static void parseRequest(JsonReader reader, Request request) throws IllegalAccessException, IOException, InstantiationException {
                parse(reader, RequestHeader.class, request);
            }

            /**
             * Implements both callback interfaces: parse drives it through onNameParsed, and when
             * it meets Uuids it passes itself as the string adapter, so each id string reaches
             * onHeaderInfoUuid in order.
             */
            public static class Info implements Common.ParseJsonCallback<Request>, Common.ParseJsonStringAdapter<Request> {
                /**
                 * Key of the id string array inside Info.
                 */
                static final String PARAM_UUIDS = "Uuids";

                @Override
                public void onObjectParsed(Request target) {
                    // Runs when the Info object closes, after every id string has been delivered.
                    target.onHeaderInfo(this);
                }

                /**
                 * String-adapter side, called by parseStringArray with each array string:
                 * ["a","b"] gives onHeaderInfoUuid("a") then onHeaderInfoUuid("b").
                 */
                @Override
                public void onObjectParsed(Request target, String value) {
                    target.onHeaderInfoUuid(value);
                }

                /**
                 * Empty: Info is not an array element.
                 */
                @Override
                public void onArrayObjectParsed(Request target) {

                }

                @Override
                public void onNameParsed(JsonReader reader, String name, Request target) throws IOException, IllegalAccessException, InstantiationException {
                    switch (name) {
                        case PARAM_UUIDS:
                            // Passes this object as the adapter; parseStringArray returns at the
                            // array's end, so members after Uuids still reach this callback.
                            parseStringArray(reader, target, this);
                            break;

                        default:
                            reader.skipValue();
                            Timber.e("Unknown param, %s", name);
                    }
                }

                /**
                 * Opens Info and its Uuids array and leaves both open; the caller writes each id
                 * with writer.value(String) and then calls completeObject.
                 */
                public static void writeObject(JsonWriter writer, int count) throws IOException {
                    writer
                            .beginObject()
                            .name(PARAM_UUIDS).beginArray();
                }

                /**
                 * Closes the array and then the Info object; the request itself still needs
                 * RequestHeader.completeObject.
                 */
                public static void completeObject(JsonWriter writer) throws IOException {
                    writer.endArray().endObject();
                }
            }
        }

        /**
         * Listener for a parsed request: onHeaderInfoUuid per id in order, then onHeaderInfo, then
         * onHeader.
         */
        public interface Request {
            void onHeader(RequestHeader receiver);

            void onHeaderInfo(RequestHeader.Info info);

            void onHeaderInfoUuid(String uuid);
        }
    }

    /**
     * Collect all error reports from clients
     */
    public static class ClientReportError {
        /**
         * Reply to an error report, carrying Serial, Code and Message.
         */
        public static class ResponseHeader extends Common.ResponseHeader implements Common.ParseJsonCallback<Response> {
            /**
             * Named Code values; parsing stores any int, and an omitted Code reads as 0, the
             * success value.
             */
            public static final int CODE_SUCCESS = 0;
            public static final int CODE_ERROR = -1;
            public static final int CODE_FOLDER_NOT_FOUND_OR_INACCESSIBLE = -2;

            private String serial;
            private int code;
            private String message;

            @Override
            public void onObjectParsed(Response target) {
                // Reported once the reply closes.
                target.onHeader(this);
            }

            @Override
            public void onArrayObjectParsed(Response target) {

            }

            /**
             * Recognises the three shared keys; others are skipped and logged.
             */
            @Override
            public void onNameParsed(JsonReader reader, String name, Response target) throws IOException, IllegalAccessException, InstantiationException {
                switch (name) {
                    case PARAM_SERIAL:
                        serial = reader.nextString();
                        break;

                    case PARAM_CODE:
                        code = reader.nextInt();
                        break;

                    case PARAM_MESSAGE:
                        message = reader.nextString();
                        break;

                    default:
                        reader.skipValue();
                        Timber.e("Unknown param, %s", name);
                }
            }

            public String getSerial() {
                return serial;
            }

            public int getCode() {
                return code;
            }

            public String getMessage() {
                return message;
            }

            /**
             * Reflection failures become InternalErrorException.
             */
            public static void parseResponse(JsonReader reader, Response response) throws IOException {
                try {
                    parse(reader, ResponseHeader.class, response);
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new InternalErrorException(e);
                }
            }

            /**
             * Writes a closed reply object.
             */
            public static void write(JsonWriter writer, String serial, int code, String message) throws IOException {
                writer
                        .beginObject()
                        .name(PARAM_SERIAL).value(serial)
                        .name(PARAM_CODE).value(code)
                        .name(PARAM_MESSAGE).value(message)
                        .endObject();
            }

            @Override
            public boolean equals(Object object) {
                if (this == object) return true;
                if (object == null || getClass() != object.getClass()) return false;
                ResponseHeader header = (ResponseHeader) object;
                return code == header.code && Objects.equals(serial, header.serial) && Objects.equals(message, header.message);
            }

            @Override
            public int hashCode() {
                return Objects.hash(serial, code, message);
            }

            @NonNull
            @Override
            public String toString() {
                return "ResponseHeader{" +
                        "serial='" + serial + '\'' +
                        ", code=" + code +
                        ", message='" + message + '\'' +
                        '}';
            }
        }

        /**
         * Notified once per parsed reply.
         */
        public interface Response {
            void onHeader(ResponseHeader receiver);
        }

        /**
         * Error-report request; its Info payload carries one error code.
         */
        public static class RequestHeader extends Common.RequestHeader implements Common.ParseJsonCallback<Request> {
            private String serial;
            private String action;

            @Override
            public void onObjectParsed(Request target) {
                // Fires after onHeaderInfo when Info is present.
                target.onHeader(this);
            }

            @Override
            public void onArrayObjectParsed(Request target) {

            }

            @Override
            public void onNameParsed(JsonReader reader, String name, Request target) throws IOException, IllegalAccessException, InstantiationException {
                switch (name) {
                    case PARAM_SERIAL:
                        serial = reader.nextString();
                        break;

                    case PARAM_ACTION:
                        action = reader.nextString();
                        break;

                    // Nested parse for the Info payload, which must be the request's last member.
                    case PARAM_INFO:
                        parse(reader, Info.class, target);
                        break;


                    default:
                        reader.skipValue();
                        Timber.e("Unknown param, %s", name);
                }
            }

            public String getSerial() {
                return serial;
            }

            public String getAction() {
                return action;
            }

            /**
             * Opens the request and leaves an Info name pending for Info.write, after which
             * completeObject closes it.
             */
            static void writeObject(JsonWriter writer, String serial, String action) throws IOException {
                writer
                        .beginObject()
                        .name(PARAM_SERIAL).value(serial)
                        .name(PARAM_ACTION).value(action)
                        .name(PARAM_INFO);
            }

            /**
             * Writes Action as ReportError.
             */
            public static void writeObject(JsonWriter writer, String serial) throws IOException {
                writeObject(writer, serial, "ReportError");
            }

            /**
             * Closes the request after Info.write; JsonWriter throws IllegalStateException if no
             * value follows the Info name.
             */
            public static void completeObject(JsonWriter writer) throws IOException {
                writer.endObject();
            }

            /**
             * Parses a report request; onHeaderInfo, then onHeader.
             */
            static void parseRequest(JsonReader reader, Request request) throws IllegalAccessException, IOException, InstantiationException {
                parse(reader, RequestHeader.class, request);
            }

            /**
             * Report payload holding a single ErrorCode.
             */
            public static class Info implements Common.ParseJsonCallback<Request> {
                static final String PARAM_ERROR_CODE = "ErrorCode";

                /**
                 * 0 when the payload omits ErrorCode.
                 */
                private int errorCode;


                @Override
                public void onObjectParsed(Request target) {
                    // Delivers the payload to the listener when its object closes.
                    target.onHeaderInfo(this);
                }

                @Override
                public void onArrayObjectParsed(Request target) {

                }

                /**
                 * ErrorCode is read with nextInt, so 5 and "5" both give 5; any other key is
                 * skipped and logged.
                 */
                @Override
                public void onNameParsed(JsonReader reader, String name, Request target) throws IOException, IllegalAccessException, InstantiationException {
                    switch (name) {
                        case PARAM_ERROR_CODE:
                            errorCode = reader.nextInt();
                            break;

                        default:
                            reader.skipValue();
                            Timber.e("Unknown param, %s", name);
                    }
                }

                /**
                 * Writes a closed Info object containing only ErrorCode. writeObject(w, "1"), then
                 * write(w, 3), then completeObject(w) gives
                 * {"Serial":"1","Action":"ReportError","Info":{"ErrorCode":3}}.
                 */
                public static void write(JsonWriter writer, int errorCode) throws IOException {
                    writer
                            .beginObject()
                            .name(PARAM_ERROR_CODE).value(errorCode)
                            .endObject();
                }

                public int getErrorCode() {
                    return errorCode;
                }
            }
        }

        /**
         * Listener for a parsed error report: onHeaderInfo, then onHeader.
         */
        public interface Request {
            void onHeader(RequestHeader receiver);

            void onHeaderInfo(RequestHeader.Info info);
        }
    }

    /**
     * BackupExist codecs: the request sends a device id, two validity flags, a contacts digest and
     * a Uuids list of files; the reply returns three flags and per-file Uuid entries with a
     * difference code.
     */
    public static class FileExistQuery {
        /**
         * Reply that pairs three boolean flags with a Uuids array of per-file entries, each
         * delivered as its own Uuid object.
         */
        public static class ResponseHeader extends Common.ResponseHeader implements Common.ParseJsonCallback<Response> {
            /**
             * Named Code values; CODE_SUCCESS below is 0, the same value an omitted Code reads as.
             */
            public static final int CODE_ERROR = -1;
            public static final int CODE_FOLDER_NOT_FOUND_OR_INACCESSIBLE = -2;

            /**
             * Reply keys beyond the shared three.
             */
            static final String PARAM_UUIDS = "Uuids";

            static final String PARAM_HAVE_VALID_SIZE_INFO = "HaveValidSizeInfo";
            static final String PARAM_HAVE_VALID_CONTACTS_MD5_INFO = "HaveValidContactsMd5Info";
            static final String PARAM_NEED_BACKUP_CONTACTS = "NeedBackupContacts";
            public static final int CODE_SUCCESS = 0;


            private int code;
            private String serial;
            private String message;

            /**
             * Flags default to false when the reply omits them.
             */
            private boolean validSizeInfo;
            private boolean validContactsMd5Info;
            private boolean needBackupContacts;

            @Override
            public void onObjectParsed(Response target) {
                // Fires after every Uuids entry has gone to onHeaderUuid, since the reply closes
                // last.
                target.onHeader(this);
            }

            @Override
            public void onArrayObjectParsed(Response target) {

            }

            /**
             * The target parameter is named callback here; it is the same Response passed to
             * parseResponse.
             */
            @Override
            public void onNameParsed(JsonReader reader, String name, Response callback) throws IOException, IllegalAccessException, InstantiationException {
                switch (name) {
                    case PARAM_SERIAL:
                        serial = reader.nextString();
                        break;

                    case PARAM_CODE:
                        code = reader.nextInt();
                        break;

                    case PARAM_MESSAGE:
                        message = reader.nextString();
                        break;

                    // The three flags use nextBoolean, which accepts only JSON true or false.
                    case PARAM_HAVE_VALID_SIZE_INFO:
                        validSizeInfo = reader.nextBoolean();
                        break;

                    case PARAM_HAVE_VALID_CONTACTS_MD5_INFO:
                        validContactsMd5Info = reader.nextBoolean();
                        break;

                    case PARAM_NEED_BACKUP_CONTACTS:
                        needBackupContacts = reader.nextBoolean();
                        break;

                    // Each Uuids element becomes a fresh Uuid reported through
                    // onArrayObjectParsed; the array may sit anywhere among the members.
                    case PARAM_UUIDS:
                        parseArray(reader, Uuid.class, callback);
                        break;

                    default:
                        reader.skipValue();
                        Timber.e("Unknown param, %s", name);
                }
            }

            public String getSerial() {
                return serial;
            }

            public int getCode() {
                return code;
            }

            public String getMessage() {
                return message;
            }

            public boolean isValidSizeInfo() {
                return validSizeInfo;
            }

            public boolean isValidContactsMd5Info() {
                return validContactsMd5Info;
            }

            public boolean isNeedBackupContacts() {
                return needBackupContacts;
            }

            @Override
            public boolean equals(Object object) {
                if (this == object) return true;
                if (object == null || getClass() != object.getClass()) return false;
                ResponseHeader header = (ResponseHeader) object;
                return code == header.code && validSizeInfo == header.validSizeInfo && validContactsMd5Info == header.validContactsMd5Info && needBackupContacts == header.needBackupContacts && Objects.equals(serial, header.serial) && Objects.equals(message, header.message);
            }

            @Override
            public int hashCode() {
                return Objects.hash(serial, code, message, validSizeInfo, validContactsMd5Info, needBackupContacts);
            }

            @NonNull
            @Override
            public String toString() {
                return "ResponseHeader{" +
                        "serial='" + serial + '\'' +
                        ", code=" + code +
                        ", message='" + message + '\'' +
                        ", validSizeInfo=" + validSizeInfo +
                        ", validContactsMd5Info=" + validContactsMd5Info +
                        ", needBackupContacts=" + needBackupContacts +
                        '}';
            }

            /**
             * Wraps reflection failures in InternalErrorException.
             */
            public static void parseResponse(JsonReader reader, Response response) throws IOException {
                try {
                    parse(reader, ResponseHeader.class, response);
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new InternalErrorException(e);
                }
            }

            /**
             * Writes each scalar reply member, then opens Uuids and leaves it open: the caller
             * adds entries with Uuid.write and finishes with completeObject.
             */
            static void writeObject(JsonWriter writer, String serial, int code, String message, boolean validSizeInfo, boolean validContactsMd5Info, boolean needBackupContacts) throws IOException {
                writer
                        .beginObject()
                        .name(PARAM_SERIAL).value(serial)
                        .name(PARAM_CODE).value(code)
                        .name(PARAM_MESSAGE).value(message)
                        .name(PARAM_HAVE_VALID_SIZE_INFO).value(validSizeInfo)
                        .name(PARAM_HAVE_VALID_CONTACTS_MD5_INFO).value(validContactsMd5Info)
                        .name(PARAM_NEED_BACKUP_CONTACTS).value(needBackupContacts)
                        .name(PARAM_UUIDS).beginArray();
            }

            /**
             * Closes the Uuids array and then the reply object.
             */
            static void completeObject(JsonWriter writer) throws IOException {
                writer.endArray().endObject();
            }

            /**
             * Per-file entry of the reply: id, size and a difference code.
             */
            public static class Uuid implements Common.ParseJsonCallback<Response> {
                /**
                 * Values for the entry's Code member; parsing keeps any int.
                 */
                public static final int CODE_NO_DIFFERENT = 0;
                public static final int CODE_PARTIALLY_DIFFERENT = 1;
                public static final int CODE_ALL_DIFFERENT = 2;
                static final String PARAM_UUID = "Uuid";
                static final String PARAM_SIZE = "Size";
                /**
                 * Same key text as the header's Code, declared here so entry parsing uses its own
                 * constant.
                 */
                static final String PARAM_CODE = "Code";

                private String uuid;
                private long size;
                /**
                 * Defaults to 0, CODE_NO_DIFFERENT, when the entry omits Code.
                 */
                private int code;

                /**
                 * Both callbacks call onHeaderUuid, so an entry is reported whether it closes as
                 * an array element or as a standalone object; within parseArray only
                 * onArrayObjectParsed runs, once per element.
                 */
                @Override
                public void onObjectParsed(Response target) {
                    target.onHeaderUuid(this);
                }

                @Override
                public void onArrayObjectParsed(Response target) {
                    target.onHeaderUuid(this);
                }

                /**
                 * Reads Uuid as a string, Size as a long and Code as an int.
                 */
                @Override
                public void onNameParsed(JsonReader reader, String name, Response callback) throws IOException {
                    switch (name) {
                        case PARAM_UUID:
                            uuid = reader.nextString();
                            break;

                        case PARAM_SIZE:
                            size = reader.nextLong();
                            break;

                        case PARAM_CODE:
                            code = reader.nextInt();
                            break;

                        // Unknown names are neither read nor skipped; parseArray's loop consumes a
                        // scalar value that follows.
                        default:
                            break;
                    }
                }

                public int getCode() {
                    return code;
                }

                public String getUuid() {
                    return uuid;
                }

                public long getSize() {
                    return size;
                }

                /**
                 * Writes one closed entry into the open Uuids array.
                 */
                public static void write(JsonWriter jsonWriter, String uuid, long size, int code) throws IOException {
                    jsonWriter
                            .beginObject()
                            .name(PARAM_UUID).value(uuid)
                            .name(PARAM_SIZE).value(size)
                            .name(PARAM_CODE).value(code)
                            .endObject();
                }

                @Override
                public boolean equals(Object object) {
                    if (this == object) return true;
                    if (object == null || getClass() != object.getClass()) return false;
                    Uuid uuid1 = (Uuid) object;
                    return code == uuid1.code && size == uuid1.size && Objects.equals(uuid, uuid1.uuid);
                }

                @Override
                public int hashCode() {
                    return Objects.hash(code, uuid, size);
                }

                @NonNull
                @Override
                public String toString() {
                    return "Uuid{" +
                            "code=" + code +
                            ", uuid='" + uuid + '\'' +
                            ", size=" + size +
                            '}';
                }
            }
        }

        /**
         * Listener for the reply: onHeaderUuid per entry in array order, then onHeader.
         */
        public interface Response {
            void onHeader(ResponseHeader receiver);

            void onHeaderUuid(ResponseHeader.Uuid receiver);
        }

        /**
         * BackupExist request header; its Info payload describes the device and lists its files.
         */
        public static class RequestHeader extends Common.RequestHeader implements Common.ParseJsonCallback<Request> {
            private String serial;
            private String action;

            @Override
            public void onObjectParsed(Request target) {
                // Fires last, after the files and the Info payload have been reported.
                target.onHeader(this);
            }

            @Override
            public void onArrayObjectParsed(Request target) {

            }

            @Override
            public void onNameParsed(JsonReader reader, String name, Request target) throws IOException, IllegalAccessException, InstantiationException {
                switch (name) {
                    case PARAM_SERIAL:
                        serial = reader.nextString();
                        break;

                    case PARAM_ACTION:
                        action = reader.nextString();
                        break;

                    // Nested parse for Info, which must be the request's final member.
                    case PARAM_INFO:
                        parse(reader, Info.class, target);
                        break;


                    default:
                        reader.skipValue();
                        Timber.e("Unknown param, %s", name);
                }
            }

            public String getSerial() {
                return serial;
            }

            public String getAction() {
                return action;
            }

            /**
             * Opens the request with a pending Info name. The full write order is writeObject,
             * Info.writeObject, one Info.Uuid.write per file, Info.completeObject, then
             * completeObject.
             */
            static void writeObject(JsonWriter writer, String serial, String action) throws IOException {
                writer
                        .beginObject()
                        .name(PARAM_SERIAL).value(serial)
                        .name(PARAM_ACTION).value(action)
                        .name(PARAM_INFO);
            }

            public static void writeObject(JsonWriter writer, String serial) throws IOException {
                // Writes Action as BackupExist.
                writeObject(writer, serial, "BackupExist");
            }

            /**
             * Closes the request after Info.completeObject has closed the payload.
             */
            public static void completeObject(JsonWriter writer) throws IOException {
                writer.endObject();
            }

            /**
             * Parses a request; listener calls come per file, then for Info, then for the header.
             */
            static void parseRequest(JsonReader reader, Request request) throws IllegalAccessException, IOException, InstantiationException {
                parse(reader, RequestHeader.class, request);
            }

            /**
             * Request payload: device id, two validity flags, a contacts digest string and the
             * Uuids file list.
             */
            public static class Info implements Common.ParseJsonCallback<Request> {
                static final String PARAM_DEVICE_UUID = "DeviceUuid";
                static final String PARAM_UUIDS = "Uuids";
                static final String PARAM_HAVE_VALID_SIZE_INFO = "HaveValidSizeInfo";
                static final String PARAM_HAVE_VALID_CONTACTS_MD5_INFO = "HaveValidContactsMd5Info";
                static final String PARAM_CONTACTS_MD5 = "ContactsMd5";

                private String deviceUuid;

                /**
                 * Both flags default to false; contactsMd5 stays null when absent.
                 */
                private boolean validSizeInfo;
                private boolean validContactsMd5Info;
                private String contactsMd5;

                @Override
                public void onObjectParsed(Request target) {
                    // Runs after every file entry has reached onHeaderInfoUuid, since the Info
                    // object closes after its Uuids array.
                    target.onHeaderInfo(this);
                }

                @Override
                public void onArrayObjectParsed(Request target) {

                }

                @Override
                public void onNameParsed(JsonReader reader, String name, Request target) throws IOException, IllegalAccessException, InstantiationException {
                    switch (name) {
                        case PARAM_DEVICE_UUID:
                            deviceUuid = reader.nextString();
                            break;

                        case PARAM_HAVE_VALID_SIZE_INFO:
                            validSizeInfo = reader.nextBoolean();
                            break;

                        case PARAM_HAVE_VALID_CONTACTS_MD5_INFO:
                            validContactsMd5Info = reader.nextBoolean();
                            break;

                        case PARAM_CONTACTS_MD5:
                            contactsMd5 = reader.nextString();
                            break;

                        // Each file entry becomes a fresh Info.Uuid reported at once; parseArray
                        // returns at the array's end, so members after Uuids are still read by
                        // this callback.
                        case PARAM_UUIDS:
                            parseArray(reader, Uuid.class, target);
                            break;

                        default:
                            reader.skipValue();
                            Timber.e("Unknown param, %s", name);
                    }


                }

                public String getDeviceUuid() {
                    return deviceUuid;
                }

                public boolean isValidSizeInfo() {
                    return validSizeInfo;
                }

                public boolean isValidContactsMd5Info() {
                    return validContactsMd5Info;
                }

                public String getContactsMd5() {
                    return contactsMd5;
                }

                /**
                 * Writes the scalar payload members and opens the Uuids array, leaving both the
                 * array and the Info object open for the file entries.
                 */
                public static void writeObject(JsonWriter writer, String deviceUuid, boolean validSizeInfo, boolean validContactsMd5Info, String contactsMd5) throws IOException {
                    writer
                            .beginObject()
                            .name(PARAM_DEVICE_UUID).value(deviceUuid)
                            .name(PARAM_HAVE_VALID_SIZE_INFO).value(validSizeInfo)
                            .name(PARAM_HAVE_VALID_CONTACTS_MD5_INFO).value(validContactsMd5Info)
                            .name(PARAM_CONTACTS_MD5).value(contactsMd5)
                            .name(PARAM_UUIDS).beginArray();
                }

                /**
                 * Closes the Uuids array and the Info object; the request itself still needs
                 * RequestHeader.completeObject.
                 */
                public static void completeObject(JsonWriter writer) throws IOException {
                    writer.endArray().endObject();
                }


                /**
                 * One file of the request's Uuids list, built fresh per array element.
                 */
                public static class Uuid implements Common.ParseJsonCallback<Request> {
                    /**
                     * Entry keys; only DateTime may arrive as either a string or a number.
                     */
                    static final String PARAM_UUID = "Uuid";
                    static final String PARAM_NAME = "Name";
                    static final String PARAM_SIZE = "Size";
                    static final String PARAM_DATE_TIME = "DateTime";
                    static final String PARAM_FILE_TYPE = "FileType";

                    private String uuid;
                    private String name;
                    private long size;
                    private long date;
                    private int fileType;

                    /**
                     * Empty: entries arrive only through parseArray's onArrayObjectParsed.
                     */
                    @Override
                    public void onObjectParsed(Request target) {

                    }

                    @Override
                    public void onArrayObjectParsed(Request target) {
                        // Hands the entry to the listener as soon as it closes.
                        target.onHeaderInfoUuid(this);
                    }

                    @Override
                    public void onNameParsed(JsonReader reader, String name, Request target) throws IOException {
                        switch (name) {
                            case PARAM_UUID:
                                uuid = reader.nextString();
                                break;

                            case PARAM_NAME:
                                this.name = reader.nextString();
                                break;

                            case PARAM_SIZE:
                                size = reader.nextLong();
                                break;

                            // DateTime goes through parseStringLong; a null DateTime gives 0.
                            case PARAM_DATE_TIME:
                                date = SocketJson.parseStringLong(reader);
                                break;

                            case PARAM_FILE_TYPE:
                                fileType = reader.nextInt();
                                break;

                            default:
                                reader.skipValue();
                                Timber.e("Unknown param, %s", name);
                        }
                    }

                    /**
                     * Writes one closed file entry and returns the writer; DateTime is written as
                     * a decimal string, so 1234 becomes "1234".
                     */
                    public static JsonWriter write(JsonWriter writer, String uuid, String name, long size, long date, int fileType) throws IOException {
                        return writer
                                .beginObject()
                                .name(PARAM_UUID).value(uuid)
                                .name(PARAM_NAME).value(name)
                                .name(PARAM_SIZE).value(size)
                                .name(PARAM_DATE_TIME).value(Long.toString(date))
                                .name(PARAM_FILE_TYPE).value(fileType)
                                .endObject();
                    }

                    public String getUuid() {
                        return uuid;
                    }

                    public String getName() {
                        return name;
                    }

                    public long getSize() {
                        return size;
                    }

                    public long getDate() {
                        return date;
                    }

                    public int getFileType() {
                        return fileType;
                    }

                    @Override
                    public boolean equals(Object object) {
                        if (this == object) return true;
                        if (object == null || getClass() != object.getClass()) return false;
                        Uuid uuid1 = (Uuid) object;
                        return size == uuid1.size && date == uuid1.date && fileType == uuid1.fileType && Objects.equals(uuid, uuid1.uuid) && Objects.equals(name, uuid1.name);
                    }

                    @Override
                    public int hashCode() {
                        return Objects.hash(uuid, name, size, date, fileType);
                    }

                    @NonNull
                    @Override
                    public String toString() {
                        return "Uuid{" +
                                "uuid='" + uuid + '\'' +
                                ", fileName='" + name + '\'' +
                                ", size=" + size +
                                ", date=" + date +
                                ", fileType=" + fileType +
                                '}';
                    }
                }

            }
        }

        /**
         * Listener for a parsed BackupExist request: onHeaderInfoUuid per file in order,
         * onHeaderInfo for the payload, then onHeader.
         */
        public interface Request {
            void onHeader(RequestHeader receiver);

            void onHeaderInfo(RequestHeader.Info header);

            void onHeaderInfoUuid(RequestHeader.Info.Uuid header);
        }
    }

    /**
     * Backup codecs: the request's Info describes one file transfer and the reply is the plain
     * code and message.
     */
    public static class Backup {
        /**
         * Plain reply to a Backup request.
         */
        public static class ResponseHeader extends Common.ResponseHeader implements Common.ParseJsonCallback<Response> {

            /**
             * Named success value; an omitted Code also reads as 0.
             */
            public static final int CODE_SUCCESS = 0;

            private String serial;
            private int code;
            private String message;

            @Override
            public void onObjectParsed(Response target) {
                // Reported once the reply closes.
                target.onHeader(this);
            }

            @Override
            public void onArrayObjectParsed(Response target) {

            }

            /**
             * Declares only IOException because it never starts a nested parse; unknown keys are
             * skipped and logged.
             */
            @Override
            public void onNameParsed(JsonReader reader, String name, Response target) throws IOException {
                switch (name) {
                    case PARAM_SERIAL:
                        serial = reader.nextString();
                        break;

                    case PARAM_CODE:
                        code = reader.nextInt();
                        break;

                    case PARAM_MESSAGE:
                        message = reader.nextString();
                        break;

                    default:
                        reader.skipValue();
                        Timber.e("Unknown param, %s", name);
                }
            }

            public String getSerial() {
                return serial;
            }

            public int getCode() {
                return code;
            }

            public String getMessage() {
                return message;
            }

            @Override
            public boolean equals(Object object) {
                if (this == object) return true;
                if (object == null || getClass() != object.getClass()) return false;
                ResponseHeader header = (ResponseHeader) object;
                return code == header.code && Objects.equals(serial, header.serial) && Objects.equals(message, header.message);
            }

            @Override
            public int hashCode() {
                return Objects.hash(serial, code, message);
            }

            @NonNull
            @Override
            public String toString() {
                return "ResponseHeader{" +
                        "serial='" + serial + '\'' +
                        ", code=" + code +
                        ", message='" + message + '\'' +
                        '}';
            }

            /**
             * Writes a closed reply object.
             */
            public static void write(JsonWriter writer, String serial, int code, String message) throws IOException {
                writer
                        .beginObject()
                        .name(PARAM_SERIAL).value(serial)
                        .name(PARAM_CODE).value(code)
                        .name(PARAM_MESSAGE).value(message)
                        .endObject();
            }

            /**
             * Wraps reflection failures in InternalErrorException.
             */
            public static void parseResponse(JsonReader reader, Response response) throws IOException {
                try {
                    parse(reader, ResponseHeader.class, response);
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new InternalErrorException(e);
                }
            }

        }

        /**
         * Notified once per parsed Backup reply.
         */
        public interface Response {
            void onHeader(ResponseHeader header);
        }

        /**
         * Backup request header; the Info payload describes one file transfer.
         */
        public static class RequestHeader extends Common.RequestHeader implements Common.ParseJsonCallback<Request> {
            private String serial;
            private String action;

            @Override
            public void onObjectParsed(Request target) {
                // Fires after onHeaderInfo when Info is present.
                target.onHeader(this);
            }

            @Override
            public void onArrayObjectParsed(Request target) {

            }

            @Override
            public void onNameParsed(JsonReader reader, String name, Request target) throws IOException, IllegalAccessException, InstantiationException {
                switch (name) {
                    case PARAM_SERIAL:
                        serial = reader.nextString();
                        break;

                    case PARAM_ACTION:
                        action = reader.nextString();
                        break;

                    // Nested parse of the transfer description, which must be the last request
                    // member.
                    case PARAM_INFO:
                        parse(reader, Info.class, target);
                        break;


                    default:
                        reader.skipValue();
                        Timber.e("Unknown param, %s", name);
                }
            }

            public String getSerial() {
                return serial;
            }

            public String getAction() {
                return action;
            }

            @Override
            public boolean equals(Object object) {
                if (this == object) return true;
                if (object == null || getClass() != object.getClass()) return false;
                RequestHeader header = (RequestHeader) object;
                return Objects.equals(serial, header.serial) && Objects.equals(action, header.action);
            }

            @Override
            public int hashCode() {
                return Objects.hash(serial, action);
            }

            @NonNull
            @Override
            public String toString() {
                return "RequestHeader{" +
                        "serial='" + serial + '\'' +
                        ", action='" + action + '\'' +
                        '}';
            }

            /**
             * Opens the request and leaves the Info name pending for Info.write, after which
             * completeObject closes the request.
             */
            static void writeObject(JsonWriter writer, String serial, String action) throws IOException {
                writer
                        .beginObject()
                        .name(PARAM_SERIAL).value(serial)
                        .name(PARAM_ACTION).value(action)
                        .name(PARAM_INFO);
            }

            public static void writeObject(JsonWriter writer, String serial) throws IOException {
                // Writes Action as Backup.
                writeObject(writer, serial, "Backup");
            }

            /**
             * Closes the request; JsonWriter throws IllegalStateException if the Info value is
             * still missing.
             */
            public static void completeObject(JsonWriter writer) throws IOException {
                writer.endObject();
            }

            /**
             * Parses a request; onHeaderInfo, then onHeader.
             */
            static void parseRequest(JsonReader reader, Request request) throws IllegalAccessException, IOException, InstantiationException {
                parse(reader, RequestHeader.class, request);
            }

            /**
             * Describes one file transfer: ticket, file id, name, size, time value, chunk count
             * and chunk range, and a file type.
             */
            public static class Info implements Common.ParseJsonCallback<Request> {
                /**
                 * FileType values; FILE_TYPE_OTHERS uses Integer.MAX_VALUE, which nextInt can
                 * still read, and parsing accepts any int.
                 */
                public static final int FILE_TYPE_PHOTO = 0;
                public static final int FILE_TYPE_VIDEO = 1;
                public static final int FILE_TYPE_CONTACTS = 2;
                public static final int FILE_TYPE_TEXT = 3;
                public static final int FILE_TYPE_OTHERS = Integer.MAX_VALUE;

                /**
                 * Payload keys; DateTime is the one member that may arrive as a string or a
                 * number.
                 */
                static final String PARAM_TICKET = "Ticket";
                static final String PARAM_UUID = "Uuid";
                static final String PARAM_NAME = "Name";
                static final String PARAM_SIZE = "Size";
                static final String PARAM_DATE_TIME = "DateTime";
                static final String PARAM_CHUNK_RANGE_BEGIN = "ChunkRangeBegin";
                static final String PARAM_CHUNK_RANGE_END = "ChunkRangeEnd";
                static final String PARAM_CHUNK_COUNT = "ChunkCount";
                static final String PARAM_FILE_TYPE = "FileType";

                private String ticket;
                private String uuid;
                private String name;
                private long size;
                private long date;

                /**
                 * Chunk count and range bounds are ints and default to 0 when omitted.
                 */
                private int chunkCount;
                private int rangeBegin;
                private int rangeEnd;
                private int fileType;


                @Override
                public void onObjectParsed(Request target) {
                    // Delivers the transfer description before the header reaches onHeader.
                    target.onHeaderInfo(this);
                }

                @Override
                public void onArrayObjectParsed(Request target) {

                }

                /**
                 * Strings for Ticket, Uuid and Name, nextLong for Size, nextInt for the chunk
                 * members and FileType; other keys are skipped and logged.
                 */
                @Override
                public void onNameParsed(JsonReader reader, String name, Request target) throws IOException {
                    switch (name) {
                        case PARAM_TICKET:
                            ticket = reader.nextString();
                            break;

                        case PARAM_UUID:
                            uuid = reader.nextString();
                            break;

                        case PARAM_NAME:
                            this.name = reader.nextString();
                            break;

                        case PARAM_SIZE:
                            size = reader.nextLong();
                            break;

                        // Read through parseStringLong because write emits DateTime as a string.
                        case PARAM_DATE_TIME:
                            date = SocketJson.parseStringLong(reader);
                            break;

                        case PARAM_CHUNK_COUNT:
                            chunkCount = reader.nextInt();
                            break;

                        case PARAM_CHUNK_RANGE_BEGIN:
                            rangeBegin = reader.nextInt();
                            break;

                        case PARAM_CHUNK_RANGE_END:
                            rangeEnd = reader.nextInt();
                            break;

                        case PARAM_FILE_TYPE:
                            fileType = reader.nextInt();
                            break;

                        default:
                            reader.skipValue();
                            Timber.e("Unknown param, %s", name);
                    }
                }

                public String getTicket() {
                    return ticket;
                }

                public String getUuid() {
                    return uuid;
                }

                public String getName() {
                    return name;
                }

                public long getSize() {
                    return size;
                }

                public long getDate() {
                    return date;
                }

                public int getChunkCount() {
                    return chunkCount;
                }

                public int getRangeBegin() {
                    return rangeBegin;
                }

                public int getRangeEnd() {
                    return rangeEnd;
                }

                public int getFileType() {
                    return fileType;
                }

                /**
                 * Equality covers all nine fields, consistent with hashCode.
                 */
                @Override
                public boolean equals(Object object) {
                    if (this == object) return true;
                    if (object == null || getClass() != object.getClass()) return false;
                    Info info = (Info) object;
                    return size == info.size && date == info.date && chunkCount == info.chunkCount && rangeBegin == info.rangeBegin && rangeEnd == info.rangeEnd && fileType == info.fileType && Objects.equals(ticket, info.ticket) && Objects.equals(uuid, info.uuid) && Objects.equals(name, info.name);
                }

                @Override
                public int hashCode() {
                    return Objects.hash(ticket, uuid, name, size, date, chunkCount, rangeBegin, rangeEnd, fileType);
                }

                @NonNull
                @Override
                public String toString() {
                    return "Info{" +
                            "ticket='" + ticket + '\'' +
                            ", uuid='" + uuid + '\'' +
                            ", fileName='" + name + '\'' +
                            ", size=" + size +
                            ", date=" + date +
                            ", chunkCount=" + chunkCount +
                            ", rangeBegin=" + rangeBegin +
                            ", rangeEnd=" + rangeEnd +
                            ", fileType=" + fileType +
                            '}';
                }

                /**
                 * Writes one closed Info object with DateTime as a decimal string. rangeBegin and
                 * rangeEnd are taken as long, while onNameParsed reads them with nextInt, so they
                 * must stay within int range to be read back.
                 */
                public static void write(JsonWriter writer, String ticket, String uuid, String name, long size, long date, int chunkCount, long rangeBegin, long rangeEnd, int fileType) throws IOException {
                    writer
                            .beginObject()
                            .name(PARAM_TICKET).value(ticket)
                            .name(PARAM_UUID).value(uuid)
                            .name(PARAM_NAME).value(name)
                            .name(PARAM_SIZE).value(size)
                            .name(PARAM_DATE_TIME).value(Long.toString(date))

                            .name(PARAM_CHUNK_COUNT).value(chunkCount)
                            .name(PARAM_CHUNK_RANGE_BEGIN).value(rangeBegin)
                            .name(PARAM_CHUNK_RANGE_END).value(rangeEnd)
                            .name(PARAM_FILE_TYPE).value(fileType)
                            .endObject();
                }

            }

        }

        /**
         * Package-private listener for a parsed Backup request: onHeaderInfo, then onHeader.
         */
        interface Request {
            void onHeader(RequestHeader receiver);

            void onHeaderInfo(RequestHeader.Info item);
        }
    }
    /**
     * Sync codecs: the request's Info reports a ticket, a status word and counts, and the reply is
     * the code and message with database and file-lock error codes.
     */
    public static class Sync {
        /**
         * Plain reply to a Sync request.
         */
        public static class ResponseHeader extends Common.ResponseHeader implements Common.ParseJsonCallback<Response> {

            /**
             * Named Code values, including database and file-lock failures; parsing stores any
             * int.
             */
            public static final int CODE_SUCCESS = 0;
            public static final int CODE_DATABASE_ERROR = -4;
            public static final int CODE_FILE_LOCK_ERROR = -5;

            private String serial;
            private int code;
            private String message;

            @Override
            public void onObjectParsed(Response target) {
                // Reported once the reply closes.
                target.onHeader(this);
            }

            @Override
            public void onArrayObjectParsed(Response target) {

            }

            /**
             * Reads the shared three keys; others are skipped and logged.
             */
            @Override
            public void onNameParsed(JsonReader reader, String name, Response target) throws IOException {
                switch (name) {
                    case PARAM_SERIAL:
                        serial = reader.nextString();
                        break;

                    case PARAM_CODE:
                        code = reader.nextInt();
                        break;

                    case PARAM_MESSAGE:
                        message = reader.nextString();
                        break;

                    default:
                        reader.skipValue();
                        Timber.e("Unknown param, %s", name);
                }
            }

            public String getSerial() {
                return serial;
            }

            public int getCode() {
                return code;
            }

            public String getMessage() {
                return message;
            }

            @Override
            public boolean equals(Object object) {
                if (this == object) return true;
                if (object == null || getClass() != object.getClass()) return false;
                ResponseHeader header = (ResponseHeader) object;
                return code == header.code && Objects.equals(serial, header.serial) && Objects.equals(message, header.message);
            }

            @Override
            public int hashCode() {
                return Objects.hash(serial, code, message);
            }

            @NonNull
            @Override
            public String toString() {
                return "ResponseHeader{" +
                        "serial='" + serial + '\'' +
                        ", code=" + code +
                        ", message='" + message + '\'' +
                        '}';
            }

            /**
             * Writes a closed reply object.
             */
            public static void write(JsonWriter writer, String serial, int code, String message) throws IOException {
                writer
                        .beginObject()
                        .name(PARAM_SERIAL).value(serial)
                        .name(PARAM_CODE).value(code)
                        .name(PARAM_MESSAGE).value(message)
                        .endObject();
            }

            /**
             * Wraps reflection failures in InternalErrorException.
             */
            public static void parseResponse(JsonReader reader, Response response) throws IOException {
                try {
                    parse(reader, ResponseHeader.class, response);
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new InternalErrorException(e);
                }
            }

        }

        /**
         * Notified once per parsed Sync reply.
         */
        public interface Response {
            void onHeader(ResponseHeader header);
        }

        /**
         * Sync request header; its Info payload carries progress and counts.
         */
        public static class RequestHeader extends Common.RequestHeader implements Common.ParseJsonCallback<Request> {
            private String serial;
            private String action;

            @Override
            public void onObjectParsed(Request target) {
                // Fires after onHeaderInfo when Info is present.
                target.onHeader(this);
            }

            @Override
            public void onArrayObjectParsed(Request target) {

            }

            @Override
            public void onNameParsed(JsonReader reader, String name, Request target) throws IOException, IllegalAccessException, InstantiationException {
                switch (name) {
                    case PARAM_SERIAL:
                        serial = reader.nextString();
                        break;

                    case PARAM_ACTION:
                        action = reader.nextString();
                        break;

                    // Nested parse for the Info payload, which must be the last member.
                    case PARAM_INFO:
                        parse(reader, Info.class, target);
                        break;


                    default:
                        reader.skipValue();
                        Timber.e("Unknown param, %s", name);
                }
            }

            public String getSerial() {
                return serial;
            }

            public String getAction() {
                return action;
            }

            @Override
            public boolean equals(Object object) {
                if (this == object) return true;
                if (object == null || getClass() != object.getClass()) return false;
                RequestHeader header = (RequestHeader) object;
                return Objects.equals(serial, header.serial) && Objects.equals(action, header.action);
            }

            @Override
            public int hashCode() {
                return Objects.hash(serial, action);
            }

            @NonNull
            @Override
            public String toString() {
                return "RequestHeader{" +
                        "serial='" + serial + '\'' +
                        ", action='" + action + '\'' +
                        '}';
            }

            /**
             * Opens the request with a pending Info name for Info.write, followed by
             * completeObject.
             */
            static void writeObject(JsonWriter writer, String serial, String action) throws IOException {
                writer
                        .beginObject()
                        .name(PARAM_SERIAL).value(serial)
                        .name(PARAM_ACTION).value(action)
                        .name(PARAM_INFO);
            }

            public static void writeObject(JsonWriter writer, String serial) throws IOException {
                // Writes Action as Sync.
                writeObject(writer, serial, "Sync");
            }

            /**
             * Closes the request after the Info value has been written.
             */
            public static void completeObject(JsonWriter writer) throws IOException {
                writer.endObject();
            }

            /**
             * Parses a request; onHeaderInfo, then onHeader.
             */
            static void parseRequest(JsonReader reader, Request request) throws IllegalAccessException, IOException, InstantiationException {
                parse(reader, RequestHeader.class, request);
            }

            /**
             * Sync payload: ticket, status word, total, device id, photo and video counts, two
             * flags and an error code.
             */
            public static class Info implements Common.ParseJsonCallback<Request> {
                /**
                 * Status values; parsing stores any string and does not check it against these.
                 */
                public static final String STATUS_BEGIN = "begin";
                public static final String STATUS_START = "start";
                public static final String STATUS_END = "end";

                /**
                 * Payload keys; Total, NumPhotos and NumVideos may arrive as strings or numbers.
                 */
                static final String PARAM_TICKET = "Ticket";
                static final String PARAM_STATUS = "Status";
                static final String PARAM_TOTAL = "Total";
                static final String PARAM_DEVICE_UUID = "DeviceUuid";
                static final String PARAM_NUM_PHOTOS = "NumPhotos";
                static final String PARAM_NUM_VIDEOS = "NumVideos";
                static final String PARAM_HAVE_CONTACTS = "HaveContacts";
                static final String PARAM_IS_BACKUP_MODE = "IsBackupMode";
                static final String PARAM_ERROR_CODE = "ErrorCode";

                /**
                 * ErrorCode values; parsing keeps any int, and an omitted ErrorCode reads as
                 * ERROR_CODE_NONE.
                 */
                public static final int ERROR_CODE_NONE = 0;
                public static final int ERROR_CODE_NOT_ENOUGH_CAPACITY = 1;
                public static final int ERROR_CODE_FOLDER_NOT_FOUND_OR_INACCESSIBLE = 2;
                public static final int ERROR_CODE_CLIENT_DEVICE_CONNECTED_BUT_DOCK_IS_CHARGING = 3;
                public static final int ERROR_CODE_FILE_SCAN_COMPLETE_AND_NO_FILE_TRANSFER_NEEDED = 4;
                public static final int ERROR_CODE_NO_TRANSFER_NEED_BECAUSE_OF_PREFERENCE_SETTING = 5;
                public static final int ERROR_CODE_USER_CANCELED = 6;
                public static final int ERROR_CODE_INTERRUPTED_BY_FILE_TRANSFER = 7;


                private String ticket;
                private String status;
                /**
                 * Integers default to 0 and flags to false when absent.
                 */
                private int total;
                private String deviceUuid;

                private int numPhotos;
                private int numVideos;
                private boolean haveContacts;
                private boolean backupMode;

                private int errorCode;


                @Override
                public void onObjectParsed(Request target) {
                    // Delivers the payload before the header reaches onHeader.
                    target.onHeaderInfo(this);
                }

                @Override
                public void onArrayObjectParsed(Request target) {

                }

                @Override
                public void onNameParsed(JsonReader reader, String name, Request target) throws IOException {
                    switch (name) {
                        case PARAM_TICKET:
                            ticket = reader.nextString();
                            break;

                        case PARAM_STATUS:
                            status = reader.nextString();
                            break;

                        // The three counts use parseStringInteger: "12" and 12 both give 12, while
                        // a null or other token gives 0 with a log line.
                        case PARAM_TOTAL:
                            total = parseStringInteger(reader);
                            break;

                        case PARAM_DEVICE_UUID:
                            deviceUuid = reader.nextString();
                            break;

                        case PARAM_NUM_PHOTOS:
                            numPhotos = parseStringInteger(reader);
                            break;

                        case PARAM_NUM_VIDEOS:
                            numVideos = parseStringInteger(reader);
                            break;

                        // Flags use nextBoolean, which accepts only JSON true or false.
                        case PARAM_HAVE_CONTACTS:
                            haveContacts = reader.nextBoolean();
                            break;

                        case PARAM_IS_BACKUP_MODE:
                            backupMode = reader.nextBoolean();
                            break;

                        // ErrorCode uses nextInt directly, unlike the counts, matching write,
                        // which emits it as a number.
                        case PARAM_ERROR_CODE:
                            errorCode = reader.nextInt();
                            break;

                        default:
                            reader.skipValue();
                            Timber.e("Unknown param, %s", name);
                    }
                }

                public String getTicket() {
                    return ticket;
                }

                public String getStatus() {
                    return status;
                }

                public int getTotal() {
                    return total;
                }

                public String getDeviceUuid() {
                    return deviceUuid;
                }

                public int getNumPhotos() {
                    return numPhotos;
                }

                public int getNumVideos() {
                    return numVideos;
                }

                public boolean isHaveContacts() {
                    return haveContacts;
                }

                public boolean isBackupMode() {
                    return backupMode;
                }

                public int getErrorCode() {
                    return errorCode;
                }

                /**
                 * Equality covers all nine fields, consistent with hashCode.
                 */
                @Override
                public boolean equals(Object object) {
                    if (this == object) return true;
                    if (object == null || getClass() != object.getClass()) return false;
                    Info info = (Info) object;
                    return total == info.total && numPhotos == info.numPhotos && numVideos == info.numVideos && haveContacts == info.haveContacts && backupMode == info.backupMode && errorCode == info.errorCode && Objects.equals(ticket, info.ticket) && Objects.equals(status, info.status) && Objects.equals(deviceUuid, info.deviceUuid);
                }

                @Override
                public int hashCode() {
                    return Objects.hash(ticket, status, total, deviceUuid, numPhotos, numVideos, haveContacts, backupMode, errorCode);
                }

                @NonNull
                @Override
                public String toString() {
                    return "Info{" +
                            "ticket='" + ticket + '\'' +
                            ", status='" + status + '\'' +
                            ", total=" + total +
                            ", deviceUuid='" + deviceUuid + '\'' +
                            ", numPhotos=" + numPhotos +
                            ", numVideos=" + numVideos +
                            ", haveContacts=" + haveContacts +
                            ", backupMode=" + backupMode +
                            ", errorCode=" + errorCode +
                            '}';
                }

                /**
                 * Writes one closed Info object. Total, NumPhotos and NumVideos are written as
                 * decimal strings, e.g. total 5 becomes "5", which parseStringInteger reads back;
                 * ErrorCode stays a JSON number.
                 */
                public static void write(JsonWriter writer, String ticket, String status, int total, String deviceUuid, int numPhotos, int numVideos, boolean haveContacts, boolean backupMode, int errorCode) throws IOException {
                    writer
                            .beginObject()
                            .name(PARAM_TICKET).value(ticket)
                            .name(PARAM_STATUS).value(status)
                            .name(PARAM_TOTAL).value(Integer.toString(total))
                            .name(PARAM_DEVICE_UUID).value(deviceUuid)
                            .name(PARAM_NUM_PHOTOS).value(Integer.toString(numPhotos))
                            .name(PARAM_NUM_VIDEOS).value(Integer.toString(numVideos))
                            .name(PARAM_HAVE_CONTACTS).value(haveContacts)
                            .name(PARAM_IS_BACKUP_MODE).value(backupMode)
                            .name(PARAM_ERROR_CODE).value(errorCode)
                            .endObject();
                }

            }

        }

        /**
         * Package-private listener for a parsed Sync request: onHeaderInfo, then onHeader.
         */
        interface Request {
            void onHeader(RequestHeader receiver);

            void onHeaderInfo(RequestHeader.Info item);
        }
    }

    /**
     * For testing
     */
    public static class Testing {

        /**
         * Inherits only the shared reply key constants and adds no members.
         */
        public static class ResponseHeader extends Common.ResponseHeader {
        }

        /**
         * Inherits only the shared request key constants and adds no members.
         */
        public static class RequestHeader extends Common.RequestHeader {
        }
    }

    /**
     * Shared key constants and the callback contracts used by parse, parseArray and
     * parseStringArray.
     */
    static class Common {

        /**
         * Base of each reply header, supplying the Serial, Code and Message keys its switch
         * statements use.
         */
        static class ResponseHeader {
            /**
             * Key text is matched exactly and case-sensitively after trimming; the peer must send
             * these spellings.
             */
            static final String PARAM_SERIAL = "Serial";
            static final String PARAM_CODE = "Code";
            static final String PARAM_MESSAGE = "Message";

        }

        /**
         * Base of each request header, supplying the Serial, Action and Info keys.
         */
        static class RequestHeader {
            static final String PARAM_SERIAL = "Serial";
            static final String PARAM_ACTION = "Action";
            /**
             * Name of the nested payload; the writeObject methods emit it last so the nested parse
             * ends at the request's closing brace.
             */
            static final String PARAM_INFO = "Info";

        }

        /**
         * Contract between the token walkers and each codec class; implementations need an
         * accessible no-argument constructor because parse and parseArray create them with
         * newInstance.
         */
        interface ParseJsonCallback<T> {
            /**
             * Called by parse when the object it opened closes; by then every member name has gone
             * through onNameParsed.
             */
            void onObjectParsed(T target);

            /**
             * Called by parseArray when an array element object closes.
             */
            void onArrayObjectParsed(T target);

            /**
             * Must consume exactly the one value following name, by reading it, skipping it or
             * parsing it further; an object left unread would be walked by the caller, which then
             * fires the completion callback for it.
             */
            void onNameParsed(JsonReader reader, String name, T target) throws IOException, IllegalAccessException, InstantiationException;
        }

        /**
         * Receives each string element found by parseStringArray, in array order, together with
         * the listener target.
         */
        interface ParseJsonStringAdapter<T> {
            void onObjectParsed(T target, String value);
        }
    }
}
