// Stand-in for Google Play services' API exception mapper, which has no members that the project calls.
package com.google.android.gms.common.api.internal

class a_2
