/*
 * Holds five URL strings, for a version, an image, a keys file and checksums of the image and the
 * keys file, plus a minimum client version. There are no setters, so the constructor fixes every
 * value. compareTo orders entries by minClientVersion alone, so a list of them sorts in ascending
 * order of that number.
 */
package com.quarinia.reign.models;

public class FWVersion implements Comparable<FWVersion>{
    private String versionURL;
    private String imageURL;
    private String csKeysURL;
    private String imageChecksumURL;
    private String csKeysChecksumURL;
    /**
     * The constructor always overwrites this 1 with its argument.
     */
    private int minClientVersion = 1;

    public FWVersion(String versionURL, String imageURL, String csKeysURL, String imageChecksumURL, String csKeysChecksumURL, int minClientVersion){
        this.versionURL = versionURL;
        this.imageURL = imageURL;
        this.csKeysURL = csKeysURL;
        this.imageChecksumURL = imageChecksumURL;
        this.csKeysChecksumURL = csKeysChecksumURL;
        this.minClientVersion = minClientVersion;
    }
    public String getVersionURL() {
        return versionURL;
    }
    public String getImageURL() {
        return imageURL;
    }
    public String getCsKeysURL() {
        return csKeysURL;
    }
    public String getImageChecksumURL() {
        return imageChecksumURL;
    }
    public String getCsKeysChecksumURL() {
        return csKeysChecksumURL;
    }
    public int getMinClientVersion() {
        return minClientVersion;
    }

    /**
     * Compares and sorts by minimum client version.  Lower values will be sorted to the beginning of the list.
     * @param another
     * @return
     */
    @Override
    public int compareTo(@android.support.annotation.NonNull FWVersion another) {
        // For example, 2 against 5 gives -1, 5 against 5 gives 0 and 7 against 5 gives 1. The URLs
        // play no part, so entries with equal minimum versions compare as 0.
        return minClientVersion < another.minClientVersion ? -1 : (minClientVersion == another.minClientVersion ? 0 : 1);
    }
    @Override
    public String toString() {
        // A null URL appears in the text as the word null.
        String string = "{ versionURL: "+versionURL +
                " imageURL: "+imageURL +
                " csKeysURL: "+csKeysURL +
                " imageChecksumURL: "+imageChecksumURL +
                " csKeysChecksumURL: "+csKeysChecksumURL +
                " minClientVersion: " + minClientVersion + "}";
        return string;
    }
}
