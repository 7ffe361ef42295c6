/*
 * Orders EmailMessageModel objects by sent date, newest first, and treats any pair that is not two
 * EmailMessageModel objects as equal.
 */
package com.quaviro.sled.email.utils;

import com.quaviro.sled.model.EmailMessageModel;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class SortEmailBySendDate implements Comparator {
    SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyy-MM-dd");
    public int compare(Object pO1, Object pO2) {
        try {
            if (pO1 instanceof EmailMessageModel
                    && pO2 instanceof EmailMessageModel) {

                EmailMessageModel email1 = (EmailMessageModel) pO1;
                EmailMessageModel email2 = (EmailMessageModel) pO2;
                Date date1 = email1.getSentdata();
                Date date2 = email2.getSentdata();

                // A missing sent date counts as the epoch, so undated messages sort after dated
                // ones unless those are older than the epoch.
                if(date1==null){
                    date1=new Date(0);
                }
                if(date2==null){
                    date2=new Date(0);
                }
                // The result is reversed for descending order: a later date1 returns -1 and sorts
                // first.
                if(date1.getTime()>date2.getTime()){
                    return -1;
                }else if(date1.getTime()<date2.getTime()){
                    return 1;
                }else {
                    return 0;
                }
            } else {
                return 0;
            }
        } catch (Exception e) {
            // Any exception makes the pair compare as equal instead of propagating.
            return 0;
        }
    }
}
