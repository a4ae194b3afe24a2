/*
 * Supplies the choice style sheet asynchronously through a Kotlin coroutine Continuation.
 */
package com.inmobi.cmp.data.repository;

import kotlin.coroutines.Continuation;

public interface ChoiceStyleSheetRepository {

    public Object getStyleSheet(Continuation continuation);
}
