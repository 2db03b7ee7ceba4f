/**
 * Stand-in for iBox's print job: a plain replacement so the project's code runs; the job's items in
 * order.
 */
package com.iboxpay.print.model;

import java.util.ArrayList;
import java.util.List;

public class PrintJobInfo {
    private final List<PrintItemJobInfo> items = new ArrayList<>();

    public void addPrintItemJobTask(PrintItemJobInfo item) {
        items.add(item);
    }

    public List<PrintItemJobInfo> getPrintItemJobInfos() {
        return items;
    }
}
