/*
 * Sends a list of notifications to the device as a chain of BLE writes paced by an Android
 * Handler. sendNotificationList wraps the list in one LeCommandSendNotification and submits it,
 * and submit runs checkNotifications. For each remaining entry, four part messages follow in
 * order: app identifier, title, date and message. Each part writes a 64-byte packet and then
 * schedules the next part. After the message part the index advances and the check repeats; once
 * the index reaches the list size, the finish message completes the command with the dispatcher.
 */
package com.alverio.qicoDirect.ble;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.service.notification.StatusBarNotification;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class LeTaskNotification implements ILeTaskNotification {
    private final Context context;
    private final ILeCommandDispatcher commandDispatcher;

    public LeTaskNotification(Context context, ILeCommandDispatcher commandDispatcher) {
        this.context = context;
        this.commandDispatcher = commandDispatcher;
    }

    @Override
    public void sendNotificationList(List<StatusBarNotification> sbnList) {
        // Each call builds a new command with its own index and Handler, so separate lists never
        // share progress.
        LeCommandSendNotification command = new LeCommandSendNotification(sbnList);
        commandDispatcher.submitCommand(command);
    }

    @Override
    public void init() {

    }

    @Override
    public void onConnect() {

    }

    @Override
    public void onDisconnect() {

    }

    @Override
    public void release() {

    }

    private class LeCommandSendNotification implements ILeCommand {
        /**
         * Both callbacks are empty, so nothing extra happens when the dispatcher reports
         * completion or a disconnect.
         */
        private final ILeCommandCallback iLeCommandCallback = new ILeCommandCallback() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onDisconnect() {

            }
        };
        /**
         * Built with each command through the Handler(Callback) constructor, so it uses the Looper
         * of the thread that constructs the command, which must have one; all part writes then run
         * one after another on that thread. Returning false lets the Handler's own handleMessage
         * see each message as well.
         */
        private final Handler mBoxHandler = new Handler(msg -> {
            switch(msg.what){
                // Posted after each message part; re-reads the index to start the next entry or to
                // finish.
                case LeConstants.LE_MSG_INIT_NOTIFICATION : {
                    Timber.d("LE_MSG_INIT_NOTIFICATION");
                    checkNotifications();
                    break;
                }
                case LeConstants.LE_MSG_SEND_NOTIFICATION_TITLE : {
                    Timber.d("LE_MSG_SEND_NOTIFICATION_TITLE");
                    writeNotification((byte) 0, (byte) 0xA1);
                    break;

                }
                case LeConstants.LE_MSG_SEND_NOTIFICATION_DATE : {
                    Timber.d("LE_MSG_SEND_NOTIFICATION_DATE");
                    writeNotification((byte) 0, (byte) 0xA5);
                    break;
                }
                case LeConstants.LE_MSG_SEND_NOTIFICATION_MESSAGE : {
                    Timber.d("LE_MSG_SEND_NOTIFICATION_MESSAGE");
                    writeNotification((byte) 0, (byte) 0xAA);
                    break;
                }
                case LeConstants.LE_MSG_SEND_NOTIFICATION_APP : {
                    writeNotification((byte) 0, (byte) 0xA0);
                    break;
                }
                case LeConstants.LE_MSG_SEND_NOTIFICATION_FINISH : {
                    Timber.d("LE_MSG_SEND_NOTIFICATION_FINISH");
                    // Reached only through loopStop, once the list was empty or the index has
                    // passed the last entry.
                    commandDispatcher.completeCommand(LeCommandSendNotification.this);
                }
            }
            return false;
        });
        /**
         * Only the size of this list is read; the bodies sent are fixed strings and the current
         * time.
         */
        private final List<StatusBarNotification> statusBarNotificationList;

        LeCommandSendNotification(final List<StatusBarNotification> statusBarNotificationList) {
            this.statusBarNotificationList = statusBarNotificationList;
        }

        /**
         * Counts entries whose message part has been written; only stepsMessage increments it, so
         * a list of 2 ends after 8 part writes.
         */
        private int notificationSendIndex = 0;

        @Override
        public void submit() {
            // Completion is reported from the handler once the finish message runs, after all
            // parts are written.
            checkNotifications();
        }

        @Override
        public ILeCommandCallback getCallback() {
            return iLeCommandCallback;
        }

        void checkNotifications() {
            // An empty list, or one whose entries are all sent, posts the finish message, which
            // logs and completes the command.
            if(statusBarNotificationList.isEmpty() || notificationSendIndex >= statusBarNotificationList.size()){
                loopStop();
            }else{
                loopStart();
            }
        }
        /**
         * Every handler case passes 0 and a known marker; any other input writes nothing and posts
         * no next message, so the chain would stop at that point.
         */
        void writeNotification(byte iconFlag, byte command) {
            if ( iconFlag == 0 ) {
                switch ( command ) {
                    case (byte) 0xA1 : stepsTitle(); break;
                    case (byte) 0xA5 : stepsDate(); break;
                    case (byte) 0xAA : stepsMessage(); break;
                    case (byte) 0xA0 : stepsAppIdentifier(); break;
                }
            }
        }

        /**
         * Packet layout shared by all four parts: marker, payload length, short 3, short 0, short
         * message id, body length, reserve 0, body, then 0xFF padding up to 64 bytes; the shorts
         * are big-endian, which is ByteBuffer's default order.
         */
        private void stepsAppIdentifier()
        {
            final IBtGatt btGatt = commandDispatcher.getBtGatt();

            //part marker
            final byte[] writeType = new byte[1];
            writeType[0] = (byte) 0xA0;

            final ByteArrayOutputStream outputStreamWriteMessage = new ByteArrayOutputStream( );

            //body
            byte[] body = "com.alverio.qicoDirect".getBytes( );

            //head
            short commandId = (short)0; //app_Identifier
            ByteBuffer lenBuffer = ByteBuffer.allocate( 2 );
            lenBuffer.putShort((short)3 );
            ByteBuffer commandIdBuffer = ByteBuffer.allocate( 2 );
            commandIdBuffer.putShort((short)0 );
            ByteBuffer msgIDByteBuffer = ByteBuffer.allocate( 2 );
            // lenBuffer always holds 3 and commandIdBuffer 0; only msgIDByteBuffer varies by part,
            // with 0 here, 1 for title, 5 for date and 3 for message.
            msgIDByteBuffer.putShort(commandId );

            //body length
            final byte[] bodyLen = new byte[1];
            bodyLen[0] = (byte)( body.length );
            //reserve
            final byte[] reserve = new byte[1];
            reserve[0] = 0;

            //payload
            final byte[] payloadLen = new byte[1];
            // Counts the bytes after this one, excluding the padding: 2+2+2+1+1 plus the body, so
            // the 22-byte identifier gives 30.
            payloadLen[0] = (byte)(lenBuffer.capacity() + commandIdBuffer.capacity() + msgIDByteBuffer.capacity() + bodyLen.length + reserve.length + body.length);

            // pad the packet to a fixed size with 0xFF
            byte[] pData = new byte[54 - body.length];
            // The 10 bytes that precede the body plus 54 - body.length always total 64, so this
            // part gets 32 bytes of 0xFF; a body longer than 54 bytes gives a negative size and
            // throws NegativeArraySizeException.
            for ( int i = 0; i < pData.length; i++ ) {
                pData[i] = (byte)0xFF;
            }

            try {
                outputStreamWriteMessage.write( writeType );
                outputStreamWriteMessage.write( payloadLen );
                outputStreamWriteMessage.write( lenBuffer.array( ) );

                outputStreamWriteMessage.write( commandIdBuffer.array( ) );
                outputStreamWriteMessage.write( msgIDByteBuffer.array( ) ); // message id

                outputStreamWriteMessage.write( bodyLen );
                outputStreamWriteMessage.write( reserve );
                outputStreamWriteMessage.write( body );
                outputStreamWriteMessage.write( pData );
                outputStreamWriteMessage.flush( );
            }
            catch ( IOException e ) {
                // The catch exists only because OutputStream.write(byte[]) declares IOException;
                // ByteArrayOutputStream writes to memory.
                e.printStackTrace( );
            }

            final byte[] value = outputStreamWriteMessage.toByteArray( );

            //ble write
            btGatt.writeCharacteristic( BleUtility.UUID_CHAR_20_BYTE_WRITE, value );

            // Posts the title part 1500 ms later.
            pushNextPart((byte) 0xA0);
        }

        private void stepsTitle() {
            final IBtGatt btGatt = commandDispatcher.getBtGatt();

            //part marker
            final byte[] writeType = new byte[1];
            writeType[0] = (byte) 0xA1;

            final ByteArrayOutputStream outputStreamWriteMessage = new ByteArrayOutputStream( );

            //body
            byte[] body = "TEST_TITLE".getBytes( );

            //head
            short commandId = (short)1; //title
            ByteBuffer lenBuffer = ByteBuffer.allocate( 2 );
            lenBuffer.putShort((short)3 );
            ByteBuffer commandIdBuffer = ByteBuffer.allocate( 2 );
            commandIdBuffer.putShort((short)0 );
            ByteBuffer msgIDByteBuffer = ByteBuffer.allocate( 2 );
            msgIDByteBuffer.putShort(commandId );

            //body length
            final byte[] bodyLen = new byte[1];
            bodyLen[0] = (byte)( body.length );
            //reserve
            final byte[] reserve = new byte[1];
            reserve[0] = 0;

            //payload
            final byte[] payloadLen = new byte[1];
            // TEST_TITLE is 10 bytes, so payloadLen is 18 and 44 padding bytes follow.
            payloadLen[0] = (byte)(lenBuffer.capacity() + commandIdBuffer.capacity() + msgIDByteBuffer.capacity() + bodyLen.length + reserve.length + body.length);

            // pad the packet to a fixed size with 0xFF
            byte[] pData = new byte[54 - body.length];
            for ( int i = 0; i < pData.length; i++ ) {
                pData[i] = (byte)0xFF;
            }

            try {
                outputStreamWriteMessage.write( writeType );
                outputStreamWriteMessage.write( payloadLen );
                outputStreamWriteMessage.write( lenBuffer.array( ) );

                outputStreamWriteMessage.write( commandIdBuffer.array( ) );
                outputStreamWriteMessage.write( msgIDByteBuffer.array( ) ); // message id

                outputStreamWriteMessage.write( bodyLen );
                outputStreamWriteMessage.write( reserve );
                outputStreamWriteMessage.write( body );
                outputStreamWriteMessage.write( pData );
                outputStreamWriteMessage.flush( );
            }
            catch ( IOException e ) {
                e.printStackTrace( );
            }

            final byte[] value = outputStreamWriteMessage.toByteArray( );

            //ble write
            btGatt.writeCharacteristic( BleUtility.UUID_CHAR_20_BYTE_WRITE, value );

            // Posts the date part 1500 ms later.
            pushNextPart( (byte) 0xA1 );
        }

        private void stepsDate()
        {
            final IBtGatt btGatt = commandDispatcher.getBtGatt();

            final ByteArrayOutputStream outputStreamWriteMessage = new ByteArrayOutputStream( );

            //body
            SimpleDateFormat sdfNow = new SimpleDateFormat( "yyyyMMdd HHmmss", Locale.US );

            // Local time in the form yyyyMMdd HHmmss; Locale.US keeps ASCII digits, so splitting
            // on the single space always yields two pieces.
            String sTime = sdfNow.format( new Date( ) );

            Timber.d("Date : %s", sTime);

            String[] sDateTime = sTime.split( " " );

            // The rejoined form yyyyMMddTHHmmss is always 15 bytes, so payloadLen is 23 and 39
            // padding bytes follow.
            sTime = sDateTime[ 0 ] + "T" + sDateTime[ 1 ];

            Timber.d("Data : %s", sTime);

            byte[] body = sTime.getBytes( );

            //part marker
            final byte[] writeType = new byte[1];
            writeType[0] = (byte) 0xA5;
            //head
            short commandId = (short)5; //date & time
            ByteBuffer lenBuffer = ByteBuffer.allocate( 2 );
            lenBuffer.putShort((short)3 );
            ByteBuffer commandIdBuffer = ByteBuffer.allocate( 2 );
            commandIdBuffer.putShort((short)0 );
            ByteBuffer msgIDByteBuffer = ByteBuffer.allocate( 2 );
            msgIDByteBuffer.putShort(commandId ); // message id

            //body length
            final byte[] bodyLen = new byte[1];
            bodyLen[0] = (byte)( body.length );
            //reserve
            final byte[] reserve = new byte[1];
            reserve[0] = 0;

            //payload
            final byte[] payloadLen = new byte[1];
            payloadLen[0] = (byte)(lenBuffer.capacity() + commandIdBuffer.capacity() + msgIDByteBuffer.capacity() + bodyLen.length + reserve.length + body.length);

            // pad the packet to a fixed size with 0xFF
            byte[] pData = new byte[54 - body.length];
            for ( int i = 0; i < pData.length; i++ ) {
                pData[i] = (byte)0xFF;
            }

            try {
                outputStreamWriteMessage.write( writeType );
                outputStreamWriteMessage.write( payloadLen );
                outputStreamWriteMessage.write( lenBuffer.array( ) );

                outputStreamWriteMessage.write( commandIdBuffer.array( ) );
                outputStreamWriteMessage.write( msgIDByteBuffer.array( ) ); // message id

                outputStreamWriteMessage.write( bodyLen );
                outputStreamWriteMessage.write( reserve );
                outputStreamWriteMessage.write( body );
                outputStreamWriteMessage.write( pData );
                outputStreamWriteMessage.flush( );
            }
            catch ( IOException e ) {
                e.printStackTrace( );
            }

            final byte[] value = outputStreamWriteMessage.toByteArray( );

            //ble write
            btGatt.writeCharacteristic( BleUtility.UUID_CHAR_20_BYTE_WRITE, value );
            // Posts the message part 1500 ms later.
            pushNextPart((byte) 0xA5);
        }

        private void stepsMessage()
        {
            final IBtGatt btGatt = commandDispatcher.getBtGatt();

            final ByteArrayOutputStream outputStreamWriteMessage = new ByteArrayOutputStream( );

            //message
            byte[] body = "TEST_MESSAGE".getBytes( );

            //part marker
            final byte[] writeType = new byte[1];
            writeType[0] = (byte) 0xAA;
            //head
            short commandId = (short)3; //message
            ByteBuffer lenBuffer = ByteBuffer.allocate( 2 );
            lenBuffer.putShort((short)3 );
            ByteBuffer commandIdBuffer = ByteBuffer.allocate( 2 );
            commandIdBuffer.putShort((short)0 );
            ByteBuffer msgIDByteBuffer = ByteBuffer.allocate( 2 );
            msgIDByteBuffer.putShort(commandId ); // message id

            //body length
            final byte[] bodyLen = new byte[1];
            bodyLen[0] = (byte)( body.length );
            //reserve
            final byte[] reserve = new byte[1];
            reserve[0] = 0;

            //payload
            final byte[] payloadLen = new byte[1];
            // TEST_MESSAGE is 12 bytes, so payloadLen is 20 and 42 padding bytes follow.
            payloadLen[0] = (byte)(lenBuffer.capacity() + commandIdBuffer.capacity() + msgIDByteBuffer.capacity() + bodyLen.length + reserve.length + body.length);

            // pad the packet to a fixed size with 0xFF
            byte[] pData = new byte[54 - body.length];
            for ( int i = 0; i < pData.length; i++ ) {
                pData[i] = (byte)0xFF;
            }

            try {
                outputStreamWriteMessage.write( writeType );
                outputStreamWriteMessage.write( payloadLen );
                outputStreamWriteMessage.write( lenBuffer.array( ) );

                outputStreamWriteMessage.write( commandIdBuffer.array( ) );
                outputStreamWriteMessage.write( msgIDByteBuffer.array( ) ); // message id
                outputStreamWriteMessage.write( bodyLen );
                outputStreamWriteMessage.write( reserve );
                outputStreamWriteMessage.write( body );
                outputStreamWriteMessage.write( pData );
                outputStreamWriteMessage.flush( );
            } catch ( IOException e ) {
                e.printStackTrace( );
            }

            final byte[] value = outputStreamWriteMessage.toByteArray( );

            //ble write
            btGatt.writeCharacteristic( BleUtility.UUID_CHAR_20_BYTE_WRITE, value );

            Timber.d("Send notification finish");
            // Advancing here, after the last of the four parts, is what lets the next check move
            // on to the next entry or to finish; without it the same entry would be written again
            // on every pass.
            notificationSendIndex++;
            pushNextPart((byte) 0xAA);
        }

        public void loopStart()
        {
            // Posted with no delay; the app part is the first of the four parts for the entry at
            // notificationSendIndex.
            mBoxHandler.sendEmptyMessage(LeConstants.LE_MSG_SEND_NOTIFICATION_APP);
        }

        public void loopStop()
        {
            mBoxHandler.sendEmptyMessage(LeConstants.LE_MSG_SEND_NOTIFICATION_FINISH);
        }

        /**
         * Chains the parts: after the app, title or date part, the next part is posted with a 1500
         * ms delay. After the message part, the check message is posted at once to start the next
         * entry or finish. Any other marker posts nothing.
         */
        public void pushNextPart(byte command)
        {
            Message notiPushMessage = new Message();

            switch ( command ) {
                case (byte) 0xA0 :
                        notiPushMessage.what = LeConstants.LE_MSG_SEND_NOTIFICATION_TITLE;
                        mBoxHandler.sendMessageDelayed(notiPushMessage, 1500);
                    break;
                case (byte) 0xA1 :
                        notiPushMessage.what = LeConstants.LE_MSG_SEND_NOTIFICATION_DATE;
                        mBoxHandler.sendMessageDelayed(notiPushMessage, 1500);
                    break;
                case (byte) 0xA5 :
                        notiPushMessage.what = LeConstants.LE_MSG_SEND_NOTIFICATION_MESSAGE;
                        mBoxHandler.sendMessageDelayed(notiPushMessage, 1500);
                    break;
                case (byte) 0xAA :
                    Timber.d("Send notification finish");
                        mBoxHandler.sendEmptyMessage(LeConstants.LE_MSG_INIT_NOTIFICATION);
                    break;
            }
        }
    }
}
