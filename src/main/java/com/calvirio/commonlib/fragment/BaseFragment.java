/*
 * Shared parent fragment that adds no behaviour beyond the platform Fragment.
 */
package com.calvirio.commonlib.fragment;

import androidx.fragment.app.Fragment;

/**
 * BaseFragment fragment基类
 */
public class BaseFragment extends Fragment {

public BaseFragment() {

}
}
