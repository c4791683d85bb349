package com.quavofen.blrcommon;

import android.support.v4.app.Fragment;

/**
 * The screen that every repair flow ends on.
 */
public class StatsFragment extends Fragment {
}
