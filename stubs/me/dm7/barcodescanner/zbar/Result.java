/*
 * Stand-in for barcodescanner-zbar's Result (me.dm7.barcodescanner.zbar): the served zbar AAR cannot load on a
 * JVM (see ZBarScannerView here). The text of a decoded code.
 */
package me.dm7.barcodescanner.zbar;

public class Result {
    private String contents;

    public void setContents(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}
