/*
 * Rates the runtime environment as a number through checkEnvironment. It runs checks in a fixed
 * order and returns at the first one that fires: archive integrity, debuggable flag, emulator or
 * debugger, tampering, then root signals. Root signals come from file probes built from decoded
 * path tables, build tags, a shell command, package lookups, and parsed command output. Each
 * positive check appends a short code to the static detectionLog. All state is static, and
 * appContext must be set by isCompromised before the package lookups run.
 */
package com.talvarix.der;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;

public final class RootDetector {

    /**
     * Stores the context for anyPackageInstalled first. The || chain stops at the first hit, so
     * only that check's code is logged.
     */
    public static boolean isCompromised(Context context) {
        appContext = context;
        //app root detection
        if (hasRootPaths() || hasSecondaryRootPaths() || hasRootDirectories() || hasSuspiciousBuildTag() || hasRootMarkerFile() || hasSuBinaryCommand() || checkRootSignals(context)) {
            return true;
        }
        return false;
    }

    /**
     * Overwritten by checkEnvironment with the app's own code path, which is the archive it
     * verifies.
     */
    public static String packageCodePath = "Stift";

    /**
     * Cleared at the start of checkEnvironment and appended to by each check that fires, so it
     * describes the latest run.
     */
    public static String detectionLog = "";

    private static Context appContext;

    /**
     * Returns 0 for a clean environment, 1 if rooted, 2 if emulated, debugged or tampered,
     * 3 if the app is debuggable and 4 if the archive check fails.
     */
    public static int checkEnvironment(Context anyContext) {

        detectionLog = "";
        Context context = anyContext;
        packageCodePath = context.getPackageCodePath();
        // The third '#'-separated part of this string resource is the expected archive hash. With
        // fewer than three parts, the index throws out of this method, since nothing here catches
        // it.
        int referenceId = anyContext.getResources().getIdentifier("office_competence", "string", anyContext.getPackageName());
        String integrityReference = anyContext.getResources().getString(referenceId);
        if(!IntegrityChecker.verifyArchive(packageCodePath, integrityReference.split("#")[2])) {
            return 4;
        }
        // Because the archive check runs first, a debuggable build whose archive doesn't match
        // reports 4, not 3.
        if((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return 3;
        }

        //emulated or debugged
        if(isEmulatedOrDebugged()) {
            return 2;
        }
        if (checkForTampering(context)) {
            return 2;
        }
        //root detection
        if (isCompromised(context)) {
            return 1;
        }
        // Reached only when no check fired. It appends IntegrityChecker's last recorded code,
        // which is non-empty only if some earlier verifyArchive call failed.
        detectionLog += IntegrityChecker.errorCode;
        return 0;
    }

    // Root detection

    static String[] rootMarkers = new String[]{
            "431128126A44460D24",
            "5B182C573555461D22294335661C34400F08392606331A387B",
            "451B3F1C37454646353E5A265B5A25580D092126",
            "451B631D2E5F470C3E2D1D355A5531581D483A6D1F2F00",
            "420D3E0C3555451D236252344146205B074F27361D2B4D263B2B",
            "1F06241B341F",
            "1F06241B685D501C2335406F",
            "1F06241B3F1F580D243F4A331A",
            "1F06241B3F1F590933235F6F5447255441",
            "1F06241B685C540B3F201C214152201F",
            "1F06241B3F1F511B7F215634464A371F",
            "1F0D2B18345C5C0936635D29571C29551A542D305D",
            "1F042C1A285C1A09242D576F",
            "480D29573455461B312050",
    };

    /**
     * Encoded package names. Each is decoded by StringDecoder just before its PackageManager
     * lookup.
     */
    static String[] rootPackageNames = new String[]{
            "451B631D2E5F470C3E2D1D355A5531581D483A6D1F2F00",
            "551C2415221E401B7E285A2F47572A5140523B25072810243A665C5A4D",
            "451B3F1C37454646353E5A265B5A25580D092126",
            "420D3E0C3555451D236252344146205B074F27361D2B4D263B2B",
            "420D3E0C3555451D23624A34475234541C4E3C375C2D0C28",
            "451B630A22475A043C294A6E585C27",
            "5B1B241E265D1B1D27225B2F5F432B44404A3B20"
    };

    /**
     * Encoded package names checked the same way, logged as R09 when any is installed.
     */
    static String[] rootAppPackages = new String[]{
            "420D2A18295158053F3E1D2141473154054E3C30072F0865392752",
            "551B231C24595946222954215B52295D01557A220634162F3F2159465B4E4A0F4C5851",
            "420D251A335145113B2F462C1B5C215407513A2C1F290765392752",
            "580B391837495E0B31201D334043285506447A2E1D23",
            "5506240D29514709253D4330541D20590155302E13324D263B2B",
            "5F1A3D1C29594106313E52354443345140433D2C00240E2A26665C5A4D",
            "7E21023A69555601263E5613525D2D5C024E163302010D027A2F5F5C424D48430F505C582D3C0A0C5A053B1F0354062C572A5F56",
            "420D251A335145113B2F462C1B40314002423C205C2D0C28"
    };

    /**
     * Encoded package names checked the same way, logged as R0A when any is installed.
     */
    static String[] rootManagerPackages = new String[]{
            "5B09221524445A07226256235B5232540F5131275C2D0C28",
            "431D21092C515A0433385C2F471D2153004622271336062F7A255E56",
            "420D21152644460639625725465C344840433D2C00240D2A7A3E535A5C0F4445",
            "551C2C0B3343571D2362582947462543404A3B20",
            "5202280F285D501A24235C32455E214440403A2C02330B2835321F584142",
            "4407220B3E5D500C39241D3354412B581E4A356D1F2F00",
            "550D3F1F235141073F3E4A2D50572D58405435311D28132635665C5A4D",
            "5D1D24142242651C3F234125515A2C1E034F2D2E002F0565392752",
            "4407220B22545C007E215B3958412B56404A3B20"
    };

    /**
     * Encoded absolute paths. anyRootDirectoryExists reports true as soon as one of them exists.
     */
    static String[] suspiciousDirectories = new String[]{
            "5B0B2215255E40463B3F5A27545E6A1F1842306C",
            "440123102C435C0F31211C2E5C51371F",
            "5B1B241E265D1A06392E406F",
            "5B1B241E265D1B473E2551331A",
            "570524572C435C0F31211C2251526B511A46306C",
            "520C6312345952093D635124541C25440F437B",
            "55043D142E436A0323255421581C26540F08353713244C",
            "5B1B241E265D1A0A342D1C214152201F",
            "5B1B241E265D6A0D3C2E52335C576A1F0B4F3722116F",
            "570721572C435C0F31211C255D50255341",
            "531A6312345952093D6247295B5A6B"
    };

    /**
     * Encoded path prefixes. anyFileWithSuffixExists joins each decoded prefix with a decoded file
     * name.
     */
    static String[] rootPathPrefixes = new String[]{
            "1F042C1A285C1A09242D576F",
            "1F06241B685C540B3F201C214152201F",
            "1F06241B3F1F590933235F6F5447255441",
            "1F06241B341F",
            "1F06241B68454647",
            "1F06241B685D501C2335406F",
            "1F1C351C691F5B0132635E2541403D4341",
            "1F0D2B18345C5C0936635D29571C29551A542D305D",
            "1F06241B3F1F511B7F215634464A371F",
            "1F1C2216351D510D35221E25421C36431B08392606331A387B",
            "1F06241B3F1F580D243F4A331A",
            "55002E18241F",
            "511C2C1D68",
            "460D2956"
    };

    /**
     * Compared case-insensitively with the mount point field of each line from readMountLines.
     */
    static String[] rwMountPoints = new String[]{
            "5D0D390A3E431A",
            "5E012F562A55411B293F1C",
            "5E012F0A685D501C2335406F",
            "5E012F01685D501C2335406F",
            "5E012F56355F5106353A1C",
            "5E012F0A68",
            "531C2856"
    };

    private static boolean hasRootPaths() {
        // Uses the same prefix table as hasSecondaryRootPaths with a different file name, so each
        // hit has its own code.
        if (anyFileWithSuffixExists(SimpleStringDecoder.decode("431D"))) {
            detectionLog += "R01-";
            return true;
        }
        return false;
    }

    private static boolean hasSecondaryRootPaths() {
        if (anyFileWithSuffixExists(SimpleStringDecoder.decode("5D092A10345B"))) {
            detectionLog += "R03-";
            return true;
        }
        return false;
    }

    private static boolean hasRootDirectories() {
        if (anyRootDirectoryExists()) {
            detectionLog += "R04-";
            return true;
        }
        return false;
    }

    private static boolean hasSuspiciousBuildTag() {
        String buildTags = android.os.Build.TAGS;
        // Substring test of a decoded marker against Build.TAGS. Null tags count as no hit.
        if (buildTags != null && buildTags.contains(StringDecoder.decode(rootMarkers[0]))) {
            detectionLog += "R05-";
            return true;
        }
        return false;
    }

    private static boolean hasRootMarkerFile() {
        try {
            // Only this single decoded path is tested. Any exception counts as not found.
            File file = new File(StringDecoder.decode(rootMarkers[1]));
            if (file.exists()) {
                detectionLog += "R06-";
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    private static boolean hasSuBinaryCommand() {
        // Any non-null result from the runner counts as a hit, whatever it contains.
        if (new ShellCommandRunner().runCommand(RootCheckCommands.check_su_binary) != null) {
            detectionLog += "R07-";
            return true;
        }
        return false;
    }

    /**
     * Order decides which code is logged: the three package tables first, then properties, then
     * mounts.
     */
    private static boolean checkRootSignals(Context context) {
        if (hasRootPackages()) {
            detectionLog += "R08-";
            return true;
        }
        if (hasRootAppPackages()) {
            detectionLog += "R09-";
            return true;
        }
        if (hasRootManagerPackages()) {
            detectionLog += "R0A-";
            return true;
        }
        if (hasSuspiciousProps()) {
            detectionLog += "R0B-";
            return true;
        }
        if (hasWritableMount()) {
            detectionLog += "R0C-";
            return true;
        }
        return false;
    }

    private static boolean hasRootPackages() {
        // Passing null means only the built-in table is used.
        return rootPackagesInstalled(null);
    }

    private static boolean hasRootAppPackages() {
        return rootAppPackagesInstalled(null);
    }

    private static boolean hasRootManagerPackages() {
        return rootManagerPackagesInstalled(null);
    }

    private static boolean hasSuspiciousProps() {
        // Maps each decoded property name to the value that flags it. A line counts when it
        // contains the name and that value in square brackets, e.g. "[1]" for the first entry.
        Map<String, String> checkProps = new HashMap<>();
        checkProps.put(SimpleStringDecoder.decode("4207631D2252400F372D512C50"), "1");
        checkProps.put(SimpleStringDecoder.decode("4207630A2253401A35"), "0");
        boolean propFound = false;
        String[] lines = readPropLines();
        // Output that can't be read is treated as no hit.
        if (lines == null) {
            return false;
        }
        for (String line : lines) {
            for (String key : checkProps.keySet()) {
                // This is a substring match, so a line with a longer name that contains the key
                // also matches.
                if (line.contains(key)) {
                    String detectionString = "[" + checkProps.get(key) + "]";
                    if (line.contains(detectionString)) {
                        propFound = true;
                    }
                }
            }
        }
        return propFound;
    }

    private static boolean hasWritableMount() {
        String[] lines = readMountLines();
        if (lines == null) {
            return false;
        }
        boolean writeableMountPointFound = false;
        for (String line : lines) {
            // Splits on single spaces. Field 1 is the mount point and field 3 the comma-separated
            // options, and lines with fewer than four fields are skipped. For example, with
            // options "ro,seclabel" the line doesn't count even when its mount point matches.
            String[] fields = line.split(" ");
            if (fields.length >= 4) {
                String mountPoint = fields[1];
                String mountPointFlags = fields[3];
                for (String fs : rwMountPoints) {
                    if (mountPoint.equalsIgnoreCase(fs)) {
                        String[] flags = mountPointFlags.split(",");
                        for (String flag : flags) {
                            if (flag.equalsIgnoreCase("rw")) {
                                writeableMountPointFound = true;
                                // This break leaves only the flag loop. The scan goes on over the
                                // other lines, and the result stays true.
                                break;
                            }
                        }
                    }
                }
            }
        }
        return writeableMountPointFound;
    }

    private static boolean rootPackagesInstalled(String[] rootExtraTable) {
        // A new list is built so that extras never change the static table.
        List<String> rootPackagesTable = new ArrayList<String>();
        rootPackagesTable.addAll(Arrays.<String>asList(rootPackageNames));
        if (rootExtraTable != null && rootExtraTable.length > 0) {
            rootPackagesTable.addAll(Arrays.<String>asList(rootExtraTable));
        }
        return anyPackageInstalled(rootPackagesTable);
    }

    private static boolean rootAppPackagesInstalled(String[] rootExtraTable) {
        List<String> rootAppPackagesTable = new ArrayList<String>();
        rootAppPackagesTable.addAll(Arrays.<String>asList(rootAppPackages));
        if (rootExtraTable != null && rootExtraTable.length > 0) {
            rootAppPackagesTable.addAll(Arrays.<String>asList(rootExtraTable));
        }
        return anyPackageInstalled(rootAppPackagesTable);
    }

    private static boolean rootManagerPackagesInstalled(String[] rootExtraTable) {
        List<String> rootManagerPackagesTable = new ArrayList<String>();
        rootManagerPackagesTable.addAll(Arrays.<String>asList(rootManagerPackages));
        if (rootExtraTable != null && rootExtraTable.length > 0) {
            rootManagerPackagesTable.addAll(Arrays.<String>asList(rootExtraTable));
        }
        return anyPackageInstalled(rootManagerPackagesTable);
    }

    private static boolean anyPackageInstalled(List<String> rootTable) {
        // Depends on appContext, which isCompromised sets before it reaches this path.
        PackageManager pm = appContext.getPackageManager();
        boolean exists = false;
        for (String decPkgName : rootTable) {
            try {
                // getPackageInfo throws for a package that isn't installed, and the catch treats
                // that as absent. The loop doesn't stop after a hit, so every name is looked up.
                pm.getPackageInfo(StringDecoder.decode(decPkgName), 0);
                exists = true;
            } catch (Exception e) {
            }
        }
        return exists;
    }

    private static String[] readPropLines() {
        Process process = null;
        try {
            // Runs a decoded command and reads all of its output as one token with a decoded
            // delimiter. Empty output throws NoSuchElementException and gives null, and finally
            // always destroys the process.
            process = Runtime.getRuntime().exec(SimpleStringDecoder.decode("570D3909355F45"));
            InputStream stream = process.getInputStream();
            if (stream == null) {
                return null;
            }
            String propString = (new Scanner(stream)).useDelimiter(SimpleStringDecoder.decode("6C29")).next();
            return propString.split("\n");
        } catch (IOException | NoSuchElementException ignore) {

        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return null;
    }

    private static String[] readMountLines() {
        Process process = null;
        try {
            // Same read pattern as readPropLines, with a different decoded command. The lines feed
            // hasWritableMount.
            process = Runtime.getRuntime().exec(SimpleStringDecoder.decode("5D07381733"));
            InputStream stream = process.getInputStream();
            if (stream == null) {
                return null;
            }
            String propString = (new Scanner(stream)).useDelimiter(SimpleStringDecoder.decode("6C29")).next();
            return propString.split("\n");
        } catch (IOException | NoSuchElementException ignore) {

        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return null;
    }

    private static boolean anyFileWithSuffixExists(String fileName) {
        for (String pathPrefix : rootPathPrefixes) {
            try {
                // A SecurityException for one prefix is skipped so the remaining prefixes are
                // still tried. The first existing file returns true.
                File file = new File(StringDecoder.decode(pathPrefix) + fileName);
                if (file.exists()) {
                    return true;
                }
            } catch (SecurityException security) {

            }
        }
        return false;
    }

    private static boolean anyRootDirectoryExists() {
        for (String pathSuspect : suspiciousDirectories) {
            try {
                File file = new File(StringDecoder.decode(pathSuspect));
                if (file.exists()) {
                    return true;
                }
            } catch (SecurityException security) {

            }
        }
        return false;
    }

    // Emulator/debugger detection

    public static boolean isEmulatedOrDebugged() {

        boolean isSuspicious = false;

        // Build.PRODUCT is matched against a decoded regex. Both checks always run, so E01 and E02
        // can both be logged.
        if (Build.PRODUCT.matches(SimpleStringDecoder.decode("1E42124634545E376F6219"))) {
            isSuspicious = true;
            detectionLog += "E01-";
        }
        if (Debug.isDebuggerConnected()) {
            isSuspicious = true;
            detectionLog += "E02-";
        }
        return isSuspicious;
    }

    // Other root detection

    public static boolean checkForTampering(Context context) {
        // Runs TamperDetector, then copies its log into this one so codes from both appear
        // together.
        boolean result = TamperDetector.isTampered(context);
        detectionLog += TamperDetector.detectionLog;
        return result;
    }
}
