/*
 * Stand-in for the scanner library's result: the text of a decoded code.
 */
package com.journeyapps.barcodescanner;

import com.google.zxing.Result;

public class BarcodeResult {

    private final Result result;

    public BarcodeResult(Result result) {
        this.result = result;
    }

    public String getText() {
        return result.getText();
    }
}
