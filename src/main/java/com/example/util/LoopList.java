/*
 * Extends ArrayList with a cursor index that wraps at both ends. Callers can step forward or back
 * through the elements in a cycle, or peek without moving.
 */
package com.example.util;

import java.util.ArrayList;

public class LoopList<T> extends ArrayList<T> {
    
    private static final long serialVersionUID = -4251765331440968682L;
    
    private int cntPostion = 0;
    
    /**
     * Any negative position goes to the last index, e.g. -3 with size 5 gives 4. Positions past
     * the end wrap, e.g. 7 gives 2.
     */
    public int setCntPosition(int position) {
        if (position < 0) {
            cntPostion = size() - 1;
        } else if (position >= size()) {
            cntPostion = position % size();
        } else {
            cntPostion = position;
        }
        return cntPostion;
    }
    
    public int getCntPosition() {
        return cntPostion;
    }
    
    /**
     * With isMove false the cursor stays put. From the last index, the next one is 0.
     */
    public T getNext(boolean isMove) {
        int tmpPosition = cntPostion;
        tmpPosition = (tmpPosition + 1) % size();
        T re = get(tmpPosition);
        if (isMove) {
            cntPostion = tmpPosition;
        }
        return re;
    }
    
    public T getPrevious(boolean isMove) {
        int tmpPosition = cntPostion;
        if (tmpPosition == 0) {
            tmpPosition = size() - 1;
        } else {
            tmpPosition -= 1;
        }
        T re = get(tmpPosition);
        if (isMove) {
            cntPostion = tmpPosition;
        }
        return re;
    }
}
