package com.talpa.translate.ocr.result

import android.os.Binder
import com.talpa.translate.ocr.datasource.CompleteResult

/** Carries a result to another screen of this process, as a binder in the extras. */
class CompleteTransfer(val result: CompleteResult?) : Binder()
