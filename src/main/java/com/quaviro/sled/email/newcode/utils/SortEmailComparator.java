/*
 * Orders EmailMessageModel objects by received date, newest first, for sorting message lists; any
 * pair where either object is not an EmailMessageModel compares as equal.
 */
package com.quaviro.sled.email.newcode.utils;

import com.quaviro.sled.model.EmailMessageModel;

import java.util.Comparator;
import java.util.Date;

public class SortEmailComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        // Both received dates must be non-null, because getTime() is called on each without a
        // check.
        if (o1 instanceof EmailMessageModel && o2 instanceof  EmailMessageModel) {
            EmailMessageModel emailMessageModel1 = (EmailMessageModel) o1;
            EmailMessageModel emailMessageModel2 = (EmailMessageModel) o2;
            Date d1 = emailMessageModel1.getReceivedDate();
            Date d2 = emailMessageModel2.getReceivedDate();
            // 按接收时间降序，最新的在前
            if (d1.getTime() > d2.getTime()) {
                return -1;
            } else if (d1.getTime() < d2.getTime()) {
                return 1;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }
}
