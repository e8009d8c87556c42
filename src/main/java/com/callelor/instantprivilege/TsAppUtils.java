package com.callelor.instantprivilege;

import android.util.Log;

/**
 * Java front for the native "tsapputils" library. Every method is an instance native method, and
 * MainActivity creates a new instance for each channel call.
 */
class TsAppUtils {

    /**
     * Loads the tsapputils library
     */
    static {
        // Loading happens once, when the class is initialised, which is on the first TsAppUtils
        // use in MainActivity.
        try {
            System.loadLibrary("tsapputils");
        } catch (UnsatisfiedLinkError e) {
            // A load failure is only logged, so the class still initialises and every native
            // method later throws UnsatisfiedLinkError when called.
            Log.e("TsAppUtils", "Error: Could not load native library: " + e.getMessage());
        }
    }

    /**
     * Encrypts the given file data with the given password
     *
     * @param data     Data of the instant privilege file
     * @param password Password which encrypts the file data
     * @return Data of the encrypted file
     */
    public native byte[] toEncryptedFile(byte[] data, String password);

    /**
     * Decrypts the given file data with the given password
     *
     * @param data     Data of the encrypted file
     * @param password Password which the file data was encrypted with
     * @return Data of the decrypted file
     */
    public native byte[] fromEncryptedFile(byte[] data, String password);

    /**
     * Invokes native createTerminalKey function and returns the result as byte array
     *
     * @param baseKey      base key
     * @param pcn          computer name
     * @return terminal key as byte array
     */
    public native byte[] createTerminalKey(byte[] baseKey, String pcn);

    /**
     * Invokes native getResponseByteArray function and returns the result as byte array
     *
     * @param terminalKey                response of createTerminalKey
     * @param challenge                  challenge
     * @param technicianId               technician id
     * @param autoLogonUser              auto logon user
     * @param computerName               computer name
     * @param fAutomaticReboot           whether to reboot automatically
     * @return response byte array
     */
    public native byte[] getResponseByteArray(byte[] terminalKey, String challenge, long technicianId, String autoLogonUser,
                                              String computerName, boolean fInstallerMode, boolean fAutomaticReboot, boolean fUnblockTime,
                                              boolean fUnblockMouseAndKeyboard, int dwDuration, int dwBootNumber, boolean fSwitchUsbMode, String usbDriveNumber,
                                              boolean fReinitPrebootAuthentication, int dwNumber);

    /**
     * @return trusted timestamp request data
     */
    public native byte[] createTrustedTimestampRequest();

    /**
     * Invokes native getTrustedTimestampFromResponse
     *
     * @param requestData   timestamp request from createTrustedTimestampRequest()
     * @param responseData  timestamp response data
     * @param chainEncoded  chain data
     * @return timestamp string
     */
    public native String getTrustedTimestampFromResponse(byte[] requestData, byte[] responseData, byte[] chainEncoded);

}
