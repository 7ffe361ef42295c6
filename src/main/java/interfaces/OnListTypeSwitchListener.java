/*
 * Callback receiving a list type, given as ALL or WAITTING_TO_DO.
 */
package interfaces;

public interface OnListTypeSwitchListener {
    int ALL = 0;
    int WAITTING_TO_DO = 1;
    void onListTypeSwitch(int listType);
}
