package com.dalvefen.sg.common.CommServices.obex;

import com.dalvefen.sg.common.Utils;
import com.dalvefen.sg.shared.utilities.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Special {@link Headerset} designed for the CONNECT opcode.
 *
 */
public class ConnectHeaderset extends Headerset {

    public static final byte FLAG_DEBUG = 0x01;

    // fields
    private byte flags = 0x00;
    private byte obexVersion = OBEX_VERSION_BYTE;

    protected ConnectHeaderset() {
        super(CONNECT);
    }

    private int maxPacketLength = MAX_PACKET;

    /**
     * @return true if the Debug flag is raised in the packet.
     */
    public boolean isDebugEnabled(){
        return (flags & FLAG_DEBUG) > 0;
    }

    /**
     * Sets the debug flag on the header. Defaults to false
     * @param enable true raises debug flag
     */
    public void setDebug(boolean enable){
        // Set bit in flags
        if(enable)
            flags |= FLAG_DEBUG;
        else
            flags &= 0xFE;
        
        DEBUG=enable;
    }

    /**
     * Overwrite existing flags
     * @param newFlags to set
     */
    public void setFlags(byte newFlags){    		
        flags = newFlags;
        DEBUG = isDebugEnabled(); //just incase the debug flag changed	
    }

    /**
     * @return obex version used in creating this Headerset.
     */
    public byte getObexVersion() {
        return obexVersion;
    }

    /**
     * @return int for the max packet length of this Headerset
     */
    public int getMaxPacketLength() {
        return maxPacketLength;
    }

    /**
     * Set the Max Packet length to negotiate with the peer.
     * Must be less than or equal to 0xFFFF.
     * @param maxPacketLength
     */
    public void setDefaultMaxPacketLength(int maxPacketLength){
    	if(maxPacketLength > MAX_PACKET)
    		throw new IllegalArgumentException("Maximum packet length provided must be less than or equal to the MAX_PACKET of the Headerset.");
    	
        this.maxPacketLength = maxPacketLength;
    }

    @Override
    protected void parsePacket(byte[] byteArray) throws IOException {
        //get packet info
        ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);

        opCode = (byte)bis.read();

        byte[] bytes = new byte[4];
        bytes[0] = 0;
        bytes[1] = 0;
        bytes[2] = (byte) bis.read(); //length MSB
        bytes[3] = (byte) bis.read(); //length LSB
        int length = Utils.intFromByteArray(bytes); //length reported in packet

        obexVersion = (byte) bis.read();

        flags = (byte) bis.read();

        //get maxLength
        bytes[2] = (byte) bis.read(); //maxlength MSB
        bytes[3] = (byte) bis.read(); //maxlength LSB
        maxPacketLength = Utils.intFromByteArray(bytes);

        setFlags(flags);

        if(DEBUG){
            Logger.d("OBEX_Headerset", "parsed CONNECT packet:"
                    +"\n\t"+"opCode:" + Headerset.getName(opCode)
                    +"\n\t"+"length = " + length
                    +"\n\t"+"actual = " + byteArray.length
                    +"\n\t"+"maxLength = " + maxPacketLength
                    +"\n\t"+"obexVersion = "+obexVersion
                    +"\n\t"+"flags = "+flags);
        }
        //get header attributes
        parseBaseHeaderStream(bis);
    }

    @Override
    protected byte[] createRequest() throws IOException {

        int length = getBaseHeaderSize() + 7;

        byte[] lengthBytes = Utils.intToByteArray(length);
        byte lengthMSB = lengthBytes[2];
        byte lengthLSB = lengthBytes[3];

        byte[] maxlengthBytes = Utils.intToByteArray(maxPacketLength);
        byte maxlengthMSB = maxlengthBytes[2];
        byte maxlengthLSB = maxlengthBytes[3];

        byte[] topHeader = new byte[]{
                CONNECT, lengthMSB, lengthLSB, // Opcode and N
                OBEX_VERSION_BYTE, // version
                flags, // flags
                maxlengthMSB, maxlengthLSB}; // max packet length

        //get header attributes
        byte[] header = getBaseHeaderStream();

        if(DEBUG) Logger.d("OBEX_Headerset", "parsed connect packet:"
                +"\n\topCode: " + Headerset.getName(opCode)
                +"\n\tlength = "+length
                +"\n\tmaxLength = "+maxPacketLength
                +"\n\tflags = "+flags
                +" attributes size = "+(length - 7));
        
        //concatenate header top with attributes
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        bo.write(topHeader);
        bo.write(header);

        bo.flush();
        bo.close();

        return bo.toByteArray();
    }

}
