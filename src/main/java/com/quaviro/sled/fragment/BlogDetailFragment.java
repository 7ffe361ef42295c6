package com.quaviro.sled.fragment;

/**
 * The blog detail page under its former name (old blog rows still open it): the same page as
 * BlogDetailed2Fragment, reading the same extras.
 */
public class BlogDetailFragment extends BlogDetailed2Fragment {
}
