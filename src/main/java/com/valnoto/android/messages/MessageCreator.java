package com.valnoto.android.messages;

import java.util.ArrayList;

public class MessageCreator {

    private String userIdString;
    private String appIdString;
    private String udidString;
    private final PlatformType platformType = PlatformType.ANDROID;
    /**
     * This binary string is converted to the flags byte in the outer header of every message.
     */
    private final String FLAGS = "10000100";

    /**
     * These three strings are written into the inner header of every message built by this
     * instance.
     */
    public MessageCreator(String userKey, String appKey, String udid) {
        userIdString = userKey;
        appIdString = appKey;
        udidString = udid;
    }

    /**
     * Factory method to create a {@code MessagePending} object. The {@code MessagePending} should later be used to create
     * a {@code Message} -- see {@link #createMessageFromMessagePending(MessagePending)}
     * @param messageType one of types of messages
     * @param data strings containing the information for the message
     * @return the {@code MessagePending}
     */
    public static MessagePending createMessagePending(MessageType messageType, String ... data){
        // When no data strings are passed, the pending message is created with an empty data list.
        MessagePending messagePending = new MessagePending(messageType);
        for (String d: data)
            messagePending.addData(d);
        return messagePending;
    }

    /**
     * This takes a {@code MessagePending} object and creates and returns a {@code Message} object of the correct type.
     * @param messagePending the pending message awaiting creation
     * @return the newly created {@code Message}, or null for types that have no message
     */
    public Message createMessageFromMessagePending(MessagePending messagePending){

        ArrayList<String> d = messagePending.getMessageData();
        // Each case reads the pending data by position, so items must be added in the same order
        // as the parameters of the matching create method. Too few items makes ArrayList.get throw
        // IndexOutOfBoundsException.
        switch (messagePending.messageType) {
            case ADD_TAG:
                return createAddTag(d.get(0), d.get(1));
            case REMOVE_TAG:
                return createRemoveTag(d.get(0));
            case REMOVE_ALL_TAGS:
                return createRemoveAllTags();
            case APP_OPEN:
                return createAppOpen(d.get(0), d.get(1));
            // The data order here is duration, messageId, timestamp, which follows the
            // createTimeInApp parameter order, not its javadoc order.
            case TIME_IN_APP:
                return createTimeInApp(d.get(0), d.get(1), d.get(2));
            case SET_BADGE:
                return createSetBadge(d.get(0));
            case LOCATION_UPDATE:
                return createLocationUpdate(d.get(0), d.get(1), d.get(2));
            case READ_RECEIPT:
                return createReadReceipt(d.get(0), d.get(1));
            // The data order here is messageId, action, timestamp, which follows the
            // createCallToAction parameter order.
            case CALL_TO_ACTION:
                return createCallToAction(d.get(0), d.get(1), d.get(2));
            // Eleven items are required here, indices 0 through 10, in the order of the
            // createDeviceRegistrarion parameters.
            case DEVICE_REGISTRATION:
                return createDeviceRegistrarion(d.get(0), d.get(1), d.get(2), d.get(3), d.get(4), d.get(5), d.get(6),
                        d.get(7), d.get(8), d.get(9), d.get(10));
            case ASSOCIATE_TOKEN_WITH_ID:
                return createAssociateTokenWithId(d.get(0));
            case ASSOCIATE_ID_WITH_TOKEN:
                return createAssociateIdWithToken(d.get(0));
            case CHANGE_INFO:
                return createChangeInfo(d.get(0), d.get(1), d.get(2));
            case ADD_TAG_WITH_EXPIRY:
                return createAddTagWithExpiry(d.get(0), d.get(1));
            case GEO_EVENT:
                return createGeoEvent(d.get(0), d.get(1), d.get(2), d.get(3));
            // Message types with no case here produce no message, and callers get null.
            default:
                return null;
        }

    }

    /**
     * Creates a {@code Message} of type {@code MessageType.APP_OPEN} and returns it.
     * @param messageId to which message was open the app
     * @param timestamp when the message was opened
     * @return a {@code MessageType.APP_OPEN} message ready to be sent to upstream
     */
    public Message createAppOpen(String messageId, String timestamp) {
        Message message = new Message();
        MessageType messageType = MessageType.APP_OPEN;
        // The order of steps is fixed. The body goes in first, and the inner header is prepended
        // in front of it. Both are then encrypted into a single chunk, and the outer header is
        // prepended last. Moving createHeaderPayload after encryptMessage would leave the inner
        // header outside the ciphertext. Moving createHeaderMessage before encryptMessage would
        // encrypt the outer header as well.
        createAppOpenBodyPayload(message, messageId, timestamp);
        createHeaderPayload(message, messageType, platformType);
        encryptMessage(message);
        createHeaderMessage(message, messageType);
        return message;
    }

    /**
     * Creates a {@code Message} of type {@code MessageType.ADD_TAG} and returns it.
     * @return a {@code MessageType.ADD_TAG} message ready to be sent to upstream
     */
    public Message createAddTag(String tagName, String tagId) {
        Message message = new Message();
        MessageType messageType = MessageType.ADD_TAG;
        createAddTagBodyPayload(message, tagName, tagId);
        createHeaderPayload(message, messageType, platformType);
        encryptMessage(message);
        createHeaderMessage(message, messageType);
        return message;
    }


    /**
     * Creates a {@code Message} of type {@code MessageType.REMOVE_TAG} and returns it.
     * @return a {@code MessageType.REMOVE_TAG} message ready to be sent to upstream
     */
    public Message createRemoveTag(String tagName) {
        Message message = new Message();
        MessageType messageType = MessageType.REMOVE_TAG;
        createRemoveTagBodyPayload(message, tagName);
        createHeaderPayload(message, messageType, platformType);
        encryptMessage(message);
        createHeaderMessage(message, messageType);
        return message;
    }

    /**
     * Creates a {@code Message} of type {@code MessageType.TIME_IN_APP} and returns it.
     * @param messageId when a message is in foreground
     * @param duration for how long a user was in the message
     * @param timestamp when the in app activity occurred
     * @return a {@code MessageType.TIME_IN_APP} message ready to be sent to upstream
     */
    public Message createTimeInApp(String duration, String messageId, String timestamp) {
        Message message = new Message();
        MessageType messageType = MessageType.TIME_IN_APP;
        createTimeInAppBodyPayload(message, duration, messageId, timestamp);
        createHeaderPayload(message, messageType, platformType);
        encryptMessage(message);
        createHeaderMessage(message, messageType);
        return message;
    }

    /**
     * Creates a {@code Message} of type {@code MessageType.CALL_TO_ACTION} and returns it.
     * @param action for the {@code messageId}
     * @param messageId for which a call to action occurred
     * @param timestamp when the call to action occured
     * @return a {@code MessageType.CALL_TO_ACTION} message ready to be sent to upstream
     */
    public Message createCallToAction(String messageId, String action, String timestamp) {
        Message message = new Message();
        MessageType messageType = MessageType.CALL_TO_ACTION;
        createCallToActionBodyPayload(message, messageId, action, timestamp);
        createHeaderPayload(message, messageType, platformType);
        encryptMessage(message);
        createHeaderMessage(message, messageType);
        return message;
    }

    /**
     * Creates a {@code Message} of type {@code MessageType.READ_RECEIPT} and returns it.
     * @param messageId ID of message for which a read receipt occurred
     * @param timestamp when the read receipt occurred
     * @return a {@code MessageType.READ_RECEIPT} message ready to be sent to upstream
     */
    public Message createReadReceipt(String messageId, String timestamp) {
        Message message = new Message();
        MessageType messageType = MessageType.READ_RECEIPT;
        createReadReceiptBodyPayload(message, messageId, timestamp);
        createHeaderPayload(message, messageType, platformType);
        encryptMessage(message);
        createHeaderMessage(message, messageType);
        return message;
    }

    /**
     * Creates a {@code Message} of type {@code MessageType.LOCATION_UPDATE} and returns it.
     * @param timestamp when the location update occurred
     * @return a {@code MessageType.LOCATION_UPDATE} message ready to be sent to upstream
     */
    public Message createLocationUpdate(String latitude, String longitude, String timestamp) {
        Message message = new Message();
        MessageType messageType = MessageType.LOCATION_UPDATE;
        createLocationUpdateBodyPayload(message, latitude, longitude, timestamp);
        createHeaderPayload(message, messageType, platformType);
        encryptMessage(message);
        createHeaderMessage(message, messageType);
        return message;
    }

    /**
     * Creates a {@code Message} of type {@code MessageType.DEVICE_REGISTRATION} and returns it.
     * @param flags flag bits as a binary string
     * @param deviceType the device type
     * @param deviceVer Android version code
     * @param sdkVer our sdk version
     * @param bundleVer the app bundle version
     * @param deviceLang the device language
     * @param timezone the device timezone
     * @param userName the user name, if any
     * @param timestamp when the device registration occurred
     * @return a {@code MessageType.DEVICE_REGISTRATION} message ready to be sent to upstream
     */
    public Message createDeviceRegistrarion(String flags, String deviceType, String deviceVer, String sdkVer,
                                            String bundleVer, String deviceLang, String deviceCountry,
                                            String deviceName, String timezone, String userName, String timestamp) {
        Message message = new Message();
        MessageType messageType = MessageType.DEVICE_REGISTRATION;
        createDeviceRegistrationBodyPayload(message, flags, deviceType, deviceVer, sdkVer, bundleVer, deviceLang,
                deviceCountry, deviceName, timezone, userName, timestamp);

        createHeaderPayload(message, messageType, platformType);
        encryptMessage(message);
        createHeaderMessage(message, messageType);
        return message;
    }

    /**
     * Creates a {@code Message} of type {@code MessageType.SET_BADGE} and returns it.
     * @param badgeNumber the number of the app badge
     * @return a {@code MessageType.SET_BADGE} message ready to be sent to upstream
     */
    public Message createSetBadge(String badgeNumber) {
        Message message = new Message();
        MessageType messageType = MessageType.SET_BADGE;
        createSetBadgePayload(message, badgeNumber);
        createHeaderPayload(message, messageType, platformType);
        encryptMessage(message);
        createHeaderMessage(message, messageType);
        return message;
    }

    /**
     * Creates a {@code Message} of type {@code MessageType.REMOVE_ALL_TAGS} and returns it.
     * @return a {@code MessageType.REMOVE_ALL_TAGS} message ready to be sent to upstream
     */
    public Message createRemoveAllTags() {
        Message message = new Message();
        MessageType messageType = MessageType.REMOVE_ALL_TAGS;
        createRemoveAllTagsPayload(message);
        createHeaderPayload(message, messageType, platformType);
        encryptMessage(message);
        createHeaderMessage(message, messageType);
        return message;
    }

    /**
     * Creates a {@code Message} of type {@code MessageType.ASSOCIATE_ID_WITH_TOKEN} and returns it.
     * @return a {@code MessageType.ASSOCIATE_ID_WITH_TOKEN} message ready to be sent to upstream
     */
    public Message createAssociateIdWithToken(String devToken) {
        Message message = new Message();
        MessageType messageType = MessageType.ASSOCIATE_ID_WITH_TOKEN;
        createAssociateIdWithTokenPayload(message, devToken);
        createHeaderPayload(message, messageType, platformType);
        encryptMessage(message);
        createHeaderMessage(message, messageType);
        return message;
    }

    /**
     * Creates a {@code Message} of type {@code MessageType.ASSOCIATE_TOKEN_WITH_ID} and returns it.
     * @return a {@code MessageType.ASSOCIATE_TOKEN_WITH_ID} message ready to be sent to upstream
     */
    public Message createAssociateTokenWithId(String devToken) {
        Message message = new Message();
        MessageType messageType = MessageType.ASSOCIATE_TOKEN_WITH_ID;
        createAssociateTokenWithIdPayload(message, devToken);
        createHeaderPayload(message, messageType, platformType);
        encryptMessage(message);
        createHeaderMessage(message, messageType);
        return message;
    }

    /**
     * Creates a {@code Message} of type {@code MessageType.CHANGE_INFO} and returns it.
     * @return a {@code MessageType.CHANGE_INFO} message ready to be sent to upstream
     */
    public Message createChangeInfo(String name, String value, String oldValue) {
        Message message = new Message();
        MessageType messageType = MessageType.CHANGE_INFO;
        createChangeInfoPayload(message, name, value, oldValue);
        createHeaderPayload(message, messageType, platformType);
        encryptMessage(message);
        createHeaderMessage(message, messageType);
        return message;
    }

    /**
     * Creates a {@code Message} of type {@code MessageType.ADD_TAG_WITH_EXPIRY} and returns it.
     * @param expiryDate the expiry date of the tag
     * @return a {@code MessageType.ADD_TAG_WITH_EXPIRY} message ready to be sent to upstream
     */
    public Message createAddTagWithExpiry(String tagName, String expiryDate) {
        Message message = new Message();
        MessageType messageType = MessageType.ADD_TAG_WITH_EXPIRY;
        createAddTagWithExpiryPayload(message, tagName, expiryDate);
        createHeaderPayload(message, messageType, platformType);
        encryptMessage(message);
        createHeaderMessage(message, messageType);
        return message;
    }

    /**
     * Creates a {@code Message} of type {@code MessageType.GEO_EVENT} and returns it.
     * @param eventType the kind of geofence event
     * @param geofenceId the ID of the geofence
     * @param timestamp when the event occurred
     * @param username the user name, if any
     * @return a {@code MessageType.GEO_EVENT} message ready to be sent to upstream
     */
    public Message createGeoEvent(String eventType, String geofenceId, String timestamp, String username) {
        Message message = new Message();
        MessageType messageType = MessageType.GEO_EVENT;
        createGeoEventPayload(message, eventType, geofenceId, timestamp, username);
        createHeaderPayload(message, messageType, platformType);
        encryptMessage(message);
        createHeaderMessage(message, messageType);
        return message;
    }


    /**
     * Fill the payload (first {@code Message.MessageChunk s}) of a message withe the header fields.
     * Payloads should be inserted into a message from the end to the beginning -- the header payload
     * is always the last one to be added, but is in the beginning of the {@code Message}.
     * @param message the message to which the payload should be added
     * @param messType used to extract the messageType's code.
     * @param platfType used to extract the platfType's code.
     * @return the updated message
     */
    private Message createHeaderPayload(Message message, MessageType messType, PlatformType platfType){
        MessageChunk appId = new MessageChunk(ByteOperations.stringToByteArray(appIdString));
        // The length is cast to one byte, so it is taken mod 256. For example, a 300-byte appId is
        // recorded as 44.
        MessageChunk appIdLength = new MessageChunk((byte) appId.length());
        MessageChunk userId = new MessageChunk(ByteOperations.stringToByteArray(userIdString));
        MessageChunk userIdLength = new MessageChunk((byte) userId.length());
        MessageChunk platformType = new MessageChunk(platfType.code);
        MessageChunk messageType = new MessageChunk(messType.code);
        MessageChunk udid = new MessageChunk(ByteOperations.stringToByteArray(udidString));
        // Only elements 2 and 3 of the array from intToByteArray are kept, so the udid length
        // field is two bytes wide. This differs from the one-byte length fields used elsewhere.
        byte [] udidLengthLong = ByteOperations.intToByteArray(udid.length());
        MessageChunk udidLength = new MessageChunk(new byte[]{udidLengthLong[2], udidLengthLong[3]});

        message.addFirstChunk(udid);
        message.addFirstChunk(udidLength);
        message.addFirstChunk(appId);
        message.addFirstChunk(appIdLength);
        message.addFirstChunk(userId);
        message.addFirstChunk(userIdLength);
        message.addFirstChunk(platformType);
        message.addFirstChunk(messageType);
        // This checksum is taken before the crc32 chunk itself is prepended. It therefore covers
        // messageType through udid plus the whole body, but not itself.
        MessageChunk crc32 = new MessageChunk(ByteOperations.getCRC32(message.getBytes()));
        message.addFirstChunk(crc32);

        return message;
    }


    /**
     * The body layout is messageIdLength, messageId, timestampLength, timestamp, with each length
     * stored in one byte.
     */
    private Message createAppOpenBodyPayload(Message message, String messId, String tstamp) {
        MessageChunk timestamp = new MessageChunk(ByteOperations.stringToByteArray(tstamp));
        MessageChunk timestampLength = new MessageChunk((byte) timestamp.length());
        MessageChunk messageId = new MessageChunk(ByteOperations.stringToByteArray(messId));
        MessageChunk messageIdLength = new MessageChunk((byte) messageId.length());
        message.addFirstChunk(timestamp);
        message.addFirstChunk(timestampLength);
        message.addFirstChunk(messageId);
        message.addFirstChunk(messageIdLength);
        return message;
    }

    /**
     * The body layout is tagNameLength, tagName, tagIdLength, tagId.
     */
    private Message createAddTagBodyPayload(Message message, String tName, String tId) {
        MessageChunk tagName = new MessageChunk(ByteOperations.stringToByteArray(tName));
        MessageChunk tagNameLength = new MessageChunk((byte) tagName.length());
        MessageChunk tagId = new MessageChunk(ByteOperations.stringToByteArray(tId));
        MessageChunk tagIdLength = new MessageChunk((byte) tagId.length());
        message.addFirstChunk(tagId);
        message.addFirstChunk(tagIdLength);
        message.addFirstChunk(tagName);
        message.addFirstChunk(tagNameLength);
        return message;
    }


    /**
     * The body layout is durationLength, duration, messageIdLength, messageId, timestampLength,
     * timestamp.
     */
    private Message createTimeInAppBodyPayload(Message message, String dur, String messId, String tstamp) {
        MessageChunk timestamp = new MessageChunk(ByteOperations.stringToByteArray(tstamp));
        MessageChunk timestampLength = new MessageChunk((byte) timestamp.length());
        MessageChunk messageId = new MessageChunk(ByteOperations.stringToByteArray(messId));
        MessageChunk messageIdLength = new MessageChunk((byte) messageId.length());
        MessageChunk duration = new MessageChunk(ByteOperations.stringToByteArray(dur));
        MessageChunk durationLength = new MessageChunk((byte) duration.length());
        message.addFirstChunk(timestamp);
        message.addFirstChunk(timestampLength);
        message.addFirstChunk(messageId);
        message.addFirstChunk(messageIdLength);
        message.addFirstChunk(duration);
        message.addFirstChunk(durationLength);
        return message;
    }

    private Message createRemoveTagBodyPayload(Message message, String tName){
        MessageChunk tagName = new MessageChunk(ByteOperations.stringToByteArray(tName));
        MessageChunk tagNameLength = new MessageChunk((byte)tagName.length());
        message.addFirstChunk(tagName);
        message.addFirstChunk(tagNameLength);
        return message;
    }

    private Message createSetBadgePayload(Message message, String badgeNum){
        MessageChunk badgeNumber = new MessageChunk(ByteOperations.stringToByteArray(badgeNum));
        MessageChunk badgeNumberLength = new MessageChunk((byte)badgeNumber.length());
        message.addFirstChunk(badgeNumber);
        message.addFirstChunk(badgeNumberLength);
        return message;
    }

    /**
     * The body layout is messageIdLength, messageId, actionLength, action, timestampLength,
     * timestamp.
     */
    private Message createCallToActionBodyPayload(Message message, String messId, String act,String tstamp){
        MessageChunk timestamp = new MessageChunk(ByteOperations.stringToByteArray(tstamp));
        MessageChunk timestampLength = new MessageChunk((byte)timestamp.length());
        MessageChunk action = new MessageChunk(ByteOperations.stringToByteArray(act));
        MessageChunk actionLength = new MessageChunk((byte)action.length());
        MessageChunk messageId = new MessageChunk(ByteOperations.stringToByteArray(messId));
        MessageChunk messageIdLength = new MessageChunk((byte)messageId.length());
        message.addFirstChunk(timestamp);
        message.addFirstChunk(timestampLength);
        message.addFirstChunk(action);
        message.addFirstChunk(actionLength);
        message.addFirstChunk(messageId);
        message.addFirstChunk(messageIdLength);
        return message;
    }

    private Message createReadReceiptBodyPayload(Message message, String messId, String tstamp) {
        MessageChunk timestamp = new MessageChunk(ByteOperations.stringToByteArray(tstamp));
        MessageChunk timestampLength = new MessageChunk((byte)timestamp.length());
        MessageChunk messageId = new MessageChunk(ByteOperations.stringToByteArray(messId));
        MessageChunk messageIdLength = new MessageChunk((byte)messageId.length());
        message.addFirstChunk(timestamp);
        message.addFirstChunk(timestampLength);
        message.addFirstChunk(messageId);
        message.addFirstChunk(messageIdLength);
        return message;
    }

    /**
     * The body layout is latitude, longitude and timestamp, each preceded by a one-byte length.
     */
    private Message createLocationUpdateBodyPayload(Message message, String lat, String lon, String tstamp) {
        MessageChunk latitude = new MessageChunk(ByteOperations.stringToByteArray(lat));
        MessageChunk latitudeLength = new MessageChunk((byte)latitude.length());
        MessageChunk longitude = new MessageChunk(ByteOperations.stringToByteArray(lon));
        MessageChunk longitudeLength = new MessageChunk((byte)longitude.length());
        MessageChunk timestamp = new MessageChunk(ByteOperations.stringToByteArray(tstamp));
        MessageChunk timestampLength = new MessageChunk((byte)timestamp.length());
        message.addFirstChunk(timestamp);
        message.addFirstChunk(timestampLength);
        message.addFirstChunk(longitude);
        message.addFirstChunk(longitudeLength);
        message.addFirstChunk(latitude);
        message.addFirstChunk(latitudeLength);
        return message;

    }

    /**
     * The registration body starts with a flags chunk that has no length prefix. After it, each
     * field is a one-byte length followed by its bytes, in parameter order.
     */
    private Message createDeviceRegistrationBodyPayload(Message message, String flagBits, String devType,
                                                        String devVer, String sdkVer, String bundleVer, String devLang,
                                                        String devCountry, String devName, String tzone, String uName,
                                                        String tstamp) {
        MessageChunk flags = null;
        try {
            // The flags string is converted with createByteByBinaryString. If that conversion
            // throws MessageException, the method returns null before anything has been added to
            // the message.
            flags = new MessageChunk(ByteOperations.createByteByBinaryString(flagBits));
        } catch (MessageException e) {
            e.printStackTrace();
            return null;
        }
        MessageChunk deviceType = new MessageChunk(ByteOperations.stringToByteArray(devType));
        MessageChunk deviceTypeLength = new MessageChunk((byte) deviceType.length());
        MessageChunk deviceVersion = new MessageChunk(ByteOperations.stringToByteArray(devVer));
        MessageChunk deviceVersionLength = new MessageChunk((byte) deviceVersion.length());
        MessageChunk sdkVersion = new MessageChunk(ByteOperations.stringToByteArray(sdkVer));
        MessageChunk sdkVersionLength = new MessageChunk((byte) sdkVersion.length());
        MessageChunk bundleVersion = new MessageChunk(ByteOperations.stringToByteArray(bundleVer));
        MessageChunk bundleVersionLength = new MessageChunk((byte) bundleVersion.length());
        MessageChunk deviceLang = new MessageChunk(ByteOperations.stringToByteArray(devLang));
        MessageChunk deviceLangLength = new MessageChunk((byte) deviceLang.length());
        MessageChunk deviceCountry = new MessageChunk(ByteOperations.stringToByteArray(devCountry));
        MessageChunk deviceCountryLength = new MessageChunk((byte) deviceCountry.length());
        MessageChunk deviceName = new MessageChunk(ByteOperations.stringToByteArray(devName));
        MessageChunk deviceNameLength = new MessageChunk((byte) deviceName.length());
        MessageChunk timezone = new MessageChunk(ByteOperations.stringToByteArray(tzone));
        MessageChunk timezoneLength = new MessageChunk((byte) timezone.length());
        MessageChunk userName = new MessageChunk(ByteOperations.stringToByteArray(uName));
        MessageChunk userNameLength = new MessageChunk((byte) userName.length());
        MessageChunk timestamp = new MessageChunk(ByteOperations.stringToByteArray(tstamp));
        MessageChunk timestampLength = new MessageChunk((byte) timestamp.length());

        message.addFirstChunk(timestamp);
        message.addFirstChunk(timestampLength);
        message.addFirstChunk(userName);
        message.addFirstChunk(userNameLength);
        message.addFirstChunk(timezone);
        message.addFirstChunk(timezoneLength);
        message.addFirstChunk(deviceName);
        message.addFirstChunk(deviceNameLength);
        message.addFirstChunk(deviceCountry);
        message.addFirstChunk(deviceCountryLength);
        message.addFirstChunk(deviceLang);
        message.addFirstChunk(deviceLangLength);
        message.addFirstChunk(bundleVersion);
        message.addFirstChunk(bundleVersionLength);
        message.addFirstChunk(sdkVersion);
        message.addFirstChunk(sdkVersionLength);
        message.addFirstChunk(deviceVersion);
        message.addFirstChunk(deviceVersionLength);
        message.addFirstChunk(deviceType);
        message.addFirstChunk(deviceTypeLength);
        // Flags are prepended last so that they come first in the body, ahead of deviceTypeLength.
        message.addFirstChunk(flags);
        return message;
    }

    // This message type has no body
    private Message createRemoveAllTagsPayload(Message message) {
        return message;
    }

    /**
     * This body is a two-byte length, built the same way as the udid length, followed by the token
     * bytes.
     */
    private Message createAssociateIdWithTokenPayload(Message message, String _devToken) {
        MessageChunk devToken = new MessageChunk(ByteOperations.stringToByteArray(_devToken));
        byte[] devTokenLengthLong = ByteOperations.intToByteArray(devToken.length());
        MessageChunk devTokenLength = new MessageChunk(new byte[]{devTokenLengthLong[2], devTokenLengthLong[3]});
        message.addFirstChunk(devToken);
        message.addFirstChunk(devTokenLength);
        return message;

    }

    /**
     * Both association message types share the same body layout. They differ only in the
     * messageType code written into the headers.
     */
    private Message createAssociateTokenWithIdPayload(Message message, String devToken) {
        return createAssociateIdWithTokenPayload(message, devToken);
    }

    /**
     * The body layout is name, value and oldValue, each preceded by a one-byte length.
     */
    private Message createChangeInfoPayload(Message message, String _name, String _value, String _oldValue) {
        MessageChunk name = new MessageChunk(ByteOperations.stringToByteArray(_name));
        MessageChunk nameLength = new MessageChunk((byte) name.length());
        MessageChunk value = new MessageChunk(ByteOperations.stringToByteArray(_value));
        MessageChunk valueLength = new MessageChunk((byte) value.length());
        MessageChunk oldValue = new MessageChunk(ByteOperations.stringToByteArray(_oldValue));
        MessageChunk oldValueLength = new MessageChunk((byte) oldValue.length());

        message.addFirstChunk(oldValue);
        message.addFirstChunk(oldValueLength);
        message.addFirstChunk(value);
        message.addFirstChunk(valueLength);
        message.addFirstChunk(name);
        message.addFirstChunk(nameLength);
        return message;
    }

    /**
     * The body layout is tagName and then expiryDate, each preceded by a one-byte length.
     */
    private Message createAddTagWithExpiryPayload(Message message, String _tagName, String _expiryDate) {
        MessageChunk tagName = new MessageChunk(ByteOperations.stringToByteArray(_tagName));
        MessageChunk tagnameLength = new MessageChunk((byte) tagName.length());
        MessageChunk expiryDate = new MessageChunk(ByteOperations.stringToByteArray(_expiryDate));
        MessageChunk expiryDateLength = new MessageChunk((byte) expiryDate.length());

        message.addFirstChunk(expiryDate);
        message.addFirstChunk(expiryDateLength);
        message.addFirstChunk(tagName);
        message.addFirstChunk(tagnameLength);
        return message;
    }

    /**
     * The eventType chunk is written without a length prefix. Only the geofenceId, timestamp and
     * username fields carry a one-byte length.
     */
    private Message createGeoEventPayload(Message message, String _eventType, String _geofenceId, String _timestamp, String _username) {
        MessageChunk eventType = new MessageChunk(ByteOperations.stringToByteArray(_eventType));
        MessageChunk geofenceId = new MessageChunk(ByteOperations.stringToByteArray(_geofenceId));
        MessageChunk geofenceIdLength = new MessageChunk((byte) geofenceId.length());
        MessageChunk timestamp = new MessageChunk(ByteOperations.stringToByteArray(_timestamp));
        MessageChunk timestampLength = new MessageChunk((byte) timestamp.length());
        MessageChunk username = new MessageChunk(ByteOperations.stringToByteArray(_username));
        MessageChunk usernameLength = new MessageChunk((byte) username.length());

        message.addFirstChunk(username);
        message.addFirstChunk(usernameLength);
        message.addFirstChunk(timestamp);
        message.addFirstChunk(timestampLength);
        message.addFirstChunk(geofenceId);
        message.addFirstChunk(geofenceIdLength);
        // The eventType chunk is prepended last, so it is the first item in the body.
        message.addFirstChunk(eventType);
        return message;
    }

    /**
     * Prepends the message header: XOR bytes, a CRC32 checksum, the messageType and the flags.
     * @param message the (encrypted) message to which the header should be added
     * @param messType used to extract the messageType's code.
     * @return the updated message
     */
    private Message createHeaderMessage(Message message, MessageType messType){
        MessageChunk flags = null;
        try {
            flags = new MessageChunk(ByteOperations.createByteByBinaryString(FLAGS));
        } catch (MessageException e) {
            e.printStackTrace();
        }
        MessageChunk messageType = new MessageChunk(messType.code);
        // Flags are prepended first so that messageType ends up in front of them, because each
        // addFirstChunk goes to the front.
        message.addFirstChunk(flags);
        message.addFirstChunk(messageType);
        // This checksum covers messageType, flags and the encrypted payload, and it is computed
        // before the crc32 and xor chunks are added. That is why xor is never part of the checked
        // bytes.
        MessageChunk crc32 = new MessageChunk(ByteOperations.getCRC32(message.getBytes()));
        MessageChunk xor = new MessageChunk(ByteOperations.createXORBytes());
        message.addFirstChunk(crc32);
        message.addFirstChunk(xor);
        return message;
    }


    private void encryptMessage(Message message){
        byte[] encrypted = ByteOperations.getBlowfish(message.getBytes());
        // The chunks must be cleared before the ciphertext is added. Otherwise the plaintext
        // chunks would remain in the message in front of it.
        message.removeAll();
        MessageChunk newEncryptedPayLoad = new MessageChunk(encrypted);
        message.addChunk(newEncryptedPayLoad);
    }
    /**
     * This returns Unix time in whole seconds, with the remainder truncated. For example, 12345678
     * ms gives "12345".
     */
    public static String getTimestamp(){
        return String.valueOf(System.currentTimeMillis() / 1000L);
    }

}
