package com.ixrotix.lotto.base

import com.ixrotix.base.view.PBaseActivity

/**
 * The base of the app's activities.
 */
open class LottonowBaseActivity : PBaseActivity()
