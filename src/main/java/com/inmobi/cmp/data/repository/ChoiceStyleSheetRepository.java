package com.inmobi.cmp.data.repository;

import hb.d_2;

/**
 * getStyleSheet returns Object; the caller decides the actual result type.
 */
public interface ChoiceStyleSheetRepository {

    public Object getStyleSheet(d_2 continuation);
}
