/*
 * Decides whether the app runs in a suspect environment: isTampered calls each check method in a
 * fixed order, and the checks compare telephony identifiers, build properties, file paths, file
 * contents, package presence, a loadable class or a FileDescriptor field against values decoded by
 * StringDecoder. Each check that hits appends its code to the shared detectionLog, and isTampered
 * returns true if any check hit. The decoded lists are static fields built from encodedStrings
 * during class initialization, so encodedStrings must stay declared above them.
 */
package com.talvarix.der;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;

final class TamperDetector
{
    /**
     * Shared by all checks. isTampered clears it, then each hit appends its code and a dash, in
     * check order.
     */
    static public String detectionLog = "";

    /**
     * Entries are referenced by array position, so inserting, removing or reordering one changes
     * what the checks compare against.
     */
    private static String[]encodedStrings = new String[] {

            "045D784C7602005D657902",
            "055C7E4B76090D5F66790773070274",
            "00587D4977000558607C0370050374",
            "541D201C361F410D3B2F5C331A45215441",
            "551824091845580D21634525511C",
            "5F1B630C2A55443737395125516C275F024B352E2D2301223867535C420E4C4455444B4266" ,

            "550B2C0B336F4005353D1C334C406B",
            "4318220B371D4005353D1C2E5C516B5D0B53273A016F",
            "581B241F235C5A0F",
            "541D201C361E561E236247295B5A",
            "4318220B371D4005353D1D2343406A4407493D" ,
            "43112812295954057E3B5B6E405E2141",
            "511A281426536A0D3B2D556E53406A45034225" ,
            "491C240A29555137342F5F6E53406A45034225",
            "420D2918285C41073F2E1D2F47" ,
            "550C2214335F5A0A7E2341",
            "551A2C0E234254007E2341" ,
            "541D201C361E51013F3E572E541D2855005531285C2F11",

            "430D211E6945580D21625F255B41215B404826",
            "45052808695C50062229586E5A41" ,
            "550B240F22541B1C3339572F47436A5F1C" ,
            "5C0D29162A1E410B25285C32451D2B42",
            "55052C176944561D342341301B5C36" ,
            "5F0621182E42501B7E2341",
            "431A280F2E4251472938476F565C364041",

            "44062418131E580D243F4A331B582D46024630" ,
            "43013E002B515B09203C526E52412B",
            "5E1F22172C5E40",
            "53013F1C295552",
            "5B0C3E" ,

            "065D784C7602005D657902",
            "085D784C7602005D657902",
            "005E784C7602005D657902",
            "025E784C7602005D657902",
            "045E784C7602005D657902",
            "065E784C7602005D657902",
            "085E784C7602005D657902",
            "005F784C7602005D657902",
            "025F784C7602005D657902",
            "045F784C7602005D657902",
            "065F784C7602005D657902",
            "085F784C7602005D657902",
            "0050784C7602005D657902",
            "0250784C7602005D657902",
            "0450784C7602005D657902",

            "00587D4977000558607C0572050277" ,
            "5401220B235E54"
    };

    /**
     * Decoded once at class initialization; entry 0 also serves as the only content marker.
     */
    private static String[] blockedPhoneNumbers =new String[] {
            StringDecoder.decode(encodedStrings[0]),
            StringDecoder.decode(encodedStrings[30]),
            StringDecoder.decode(encodedStrings[31]),
            StringDecoder.decode(encodedStrings[32]),
            StringDecoder.decode(encodedStrings[33]) ,
            StringDecoder.decode(encodedStrings[34]) ,
            StringDecoder.decode(encodedStrings[35]) ,
            StringDecoder.decode(encodedStrings[36]),
            StringDecoder.decode(encodedStrings[37]),
            StringDecoder.decode(encodedStrings[38]),
            StringDecoder.decode(encodedStrings[39]),
            StringDecoder.decode(encodedStrings[40]),
            StringDecoder.decode(encodedStrings[41]),
            StringDecoder.decode(encodedStrings[42]),
            StringDecoder.decode(encodedStrings[43]),
            StringDecoder.decode(encodedStrings[44])
    };

    /**
     * Single-entry list matched against TelephonyManager.getDeviceId.
     */
    private static String[] blockedDeviceIds = new String[] {
            StringDecoder.decode(encodedStrings[2]) ,
    };

    /**
     * Single-entry list matched against TelephonyManager.getSubscriberId.
     */
    private static String[] blockedSubscriberIds =new String[] {
            StringDecoder.decode(encodedStrings[45])
    };



    /**
     * Paths whose existence counts as a detection
     */
    private static String[] knownPaths = new String[]{
            StringDecoder.decode(encodedStrings[3]),
            StringDecoder.decode(encodedStrings[4]),

    };

    /**
     * Markers searched for in the content of a file
     */
    private static String[] contentMarkers = new String[]{
            StringDecoder.decode(encodedStrings[0])
    };

    /**
     * Stops at the first path that exists, so E07 is logged at most once per run.
     */
    private static boolean checkKnownPaths() {
        for (String path : knownPaths) {
            File f = new File(path);
            if (f.exists()) {
                detectionLog += "E07-";
                return true;
            }
        }
        return false;
    }

    private static boolean checkFileContent() {
        // The file path comes from entry 24; a missing or unreadable file counts as no hit.
        File f = new File(StringDecoder.decode(encodedStrings[24]));
        if ( f.exists() && f.canRead() )
        {
            // The buffer size comes from File.length, cast to int.
            byte[] bytes = new byte[(int) f.length()];
            try {
                InputStream is = new FileInputStream(f);
                is.read(bytes);
                is.close();

            } catch (Exception e) {
                // On a read error the trace is printed, and the search still runs over whatever
                // the buffer holds.
                e.printStackTrace();
            }
            String content = new String(bytes);
            // Plain substring search; the first marker found logs E08 and ends the check.
            for (String marker : contentMarkers) {
                if (content.indexOf(marker ) != -1 ) {
                    detectionLog += "E08-";
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean checkPhoneNumber(Context context) {

        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // getLine1Number can return null; the blocked value is the receiver of equalsIgnoreCase,
        // which returns false for a null argument, so no exception follows.
        String phoneNumber = tm.getLine1Number();
        for ( String blockedId : blockedPhoneNumbers )
        {
            if (blockedId.equalsIgnoreCase(phoneNumber) ) {
                detectionLog += "E06-";
                return true;
            }
        }
        return false;
    }

    private static  boolean checkDeviceId(Context context)
    {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // A null device id simply fails to match, as in checkPhoneNumber.
        String deviceId = tm.getDeviceId();
        for ( String blockedId : blockedDeviceIds )
        {
            if (blockedId.equalsIgnoreCase(deviceId) ) {
                detectionLog += "E03-";
                return true;
            }
        }
        return false;
    }

    public static  boolean checkSubscriberId(Context context)
    {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // A null subscriber id simply fails to match, as in checkPhoneNumber.
        String subscriberId = tm.getSubscriberId();
        for ( String blockedId : blockedSubscriberIds )
        {
            if (blockedId.equalsIgnoreCase(subscriberId) ) {
                detectionLog += "E04-";
                return true;
            }
        }
        return false;
    }

    private static boolean checkDisabled(Context context) {
        // Always returns false and logs nothing, so it never changes the result.
        return false;
    }

    public static  boolean checkBuildFingerprint(Context context) {
        String BOARD = Build.BOARD;
        String BOOTLOADER = Build.BOOTLOADER;
        String BRAND = Build.BRAND;
        String DEVICE = Build.DEVICE;
        String HARDWARE = Build.HARDWARE;
        String MODEL = Build.MODEL;
        String PRODUCT = Build.PRODUCT;

        // Any one match logs E05: entry 27 against BOARD or BOOTLOADER, 28 against BRAND or
        // DEVICE, 29 against MODEL or PRODUCT, and 8 against HARDWARE. Each comparison decodes its
        // string again.
        if (       (StringDecoder.decode(encodedStrings[27]).equals(BOARD) || StringDecoder.decode(encodedStrings[27]).equals(BOOTLOADER))
                || (StringDecoder.decode(encodedStrings[28]).equals(BRAND) || StringDecoder.decode(encodedStrings[28]).equals(DEVICE))
                || (StringDecoder.decode(encodedStrings[29]).equals(MODEL) || StringDecoder.decode(encodedStrings[29]).equals(PRODUCT))
                || StringDecoder.decode(encodedStrings[8]).equals(HARDWARE)) {
            detectionLog += "E05-";
            return true;
        }
        return false;
    }

    private static boolean checkKnownClass()
    {
        try {
            // Class.forName also initializes the class; only ClassNotFoundException is caught, so
            // other loading errors propagate to isTampered.
            Class.forName(StringDecoder.decode(encodedStrings[25]));

            detectionLog += "E12-";
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static boolean checkFileDescriptorField()
    {
        boolean bResult = false;

        try {
            // getField sees only public fields, so a non-public field called name does not count.
            FileDescriptor.class.getField("name");
            detectionLog += "E13-";
            bResult = true;

        } catch (NoSuchFieldException e) {
            // field not present: nothing detected
        }

        return bResult;
    }

    private static boolean checkInstaller(Context context)
    {
        // Counts a hit when PackageManager knows the decoded package name, according to
        // InstallerChecker; on Nokia at API 28 or above this never hits.
        if ( InstallerChecker.hasInstaller(context, StringDecoder.decode(encodedStrings[26])))
        {
            detectionLog += "E11-";
            return true;
        }
        return false;
    }

    public static boolean isTampered(Context context)
    {
        // Clearing the log first keeps codes from an earlier run out of this run's log.
        detectionLog = "";
        boolean bResult = false;
        // every check runs so that detectionLog collects all codes
        bResult = checkDeviceId(context);
        bResult = checkDisabled(context) || bResult;
        bResult = checkSubscriberId(context) || bResult;
        bResult = checkBuildFingerprint(context) || bResult;
        bResult = checkPhoneNumber(context) || bResult;
        bResult = checkKnownPaths(  ) || bResult;
        bResult = checkFileContent(  ) || bResult;
        bResult = checkInstaller( context ) || bResult;
        bResult = checkKnownClass(  ) || bResult;
        bResult = checkFileDescriptorField(    ) || bResult;
        return bResult;
    }
}
