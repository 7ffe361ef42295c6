/*
 * Orders EmailFolderModel objects by ascending sortIndex, and treats any pair where either object
 * is not an EmailFolderModel as equal.
 */
package com.quaviro.sled.email.utils;

import com.quaviro.sled.model.EmailFolderModel;

import java.util.Comparator;

public class SortEamailFolderByOrderIndex implements Comparator {

    public int compare(Object pO1, Object pO2) {
        if (pO1 instanceof EmailFolderModel && pO2 instanceof EmailFolderModel) {
            EmailFolderModel folder1 = (EmailFolderModel) pO1;
            EmailFolderModel folder2 = (EmailFolderModel) pO2;
            int iRS = 0;
            int iLhs = folder1.sortIndex;
            int iRhs = folder2.sortIndex;
            // Comparing explicitly avoids the int overflow that subtraction could give; for
            // example sortIndex 2 against 5 returns -1, so the first folder sorts earlier.
            if (iLhs > iRhs)
                iRS = 1;
            else if (iLhs == iRhs)
                iRS = 0;
            else
                iRS = -1;
            return iRS;
        } else {
            return 0;
        }
    }
}
