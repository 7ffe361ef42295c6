/*
 * Orders MailReceiver objects by receivedDate, newest first, where receivedDate is a string whose
 * digits are compared as a single long number.
 */
package com.quaviro.sled.email.utils;

import java.text.SimpleDateFormat;
import java.util.Comparator;

public class SortMailReceiverBySendDate implements Comparator {
    SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyy-MM-dd");
    public int compare(Object pO1, Object pO2) {
        try {
            if (pO1 instanceof MailReceiver
                    && pO2 instanceof MailReceiver) {
                MailReceiver email1 = (MailReceiver) pO1;
                MailReceiver email2 = (MailReceiver) pO2;
                String date1 = email1.receivedDate;
                String date2 = email2.receivedDate;
                // A null or empty date sorts after any non-empty one, and two missing dates
                // compare as equal.
                if(date1!=null&&!date1.equals("")){
                	if(date2!=null&&!date2.equals("")){
                		int iRS = 0;
        				// Stripping '-', ' ' and ':' turns a "yyyy-MM-dd HH:mm" value into a
        				// 12-digit number; the order is right only when both strings share the
        				// same layout, since an extra seconds field adds digits.
        				String str1 = date1.replace("-", "").replace(" ", "").replace(":", "").trim();
        				String str2 = date2.replace("-", "").replace(" ", "").replace(":", "").trim();
        				
        				// Any other non-digit character makes parseLong throw, and the catch then
        				// reports the pair as equal.
        				Long iLhs = Long.parseLong(str1);
        				Long iRhs = Long.parseLong(str2);
        				// A larger number means a newer date, which returns -1 so it sorts first.
        				if (iLhs > iRhs)
        					iRS = -1;
        				else if (iLhs.equals(iRhs))
        					iRS = 0;
        				else
        					iRS = 1;
        				return iRS;
                	}else{
                		return -1;
                	}
                }else{
                	if(date2!=null&&!date2.equals("")){
                		return 1;
                	}else{
                		return 0;
                	}
                }
				
            } else {
                return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }
}
