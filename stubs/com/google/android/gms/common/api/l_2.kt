// Stand-in for Google Play services' API settings: the exception mapper and the looper a client uses.
package com.google.android.gms.common.api

import android.os.Looper

import com.google.android.gms.common.api.internal.a_2

class l_2(val mapper: a_2, val looper: Looper)
