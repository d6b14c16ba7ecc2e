/*
 * Concrete main screen that inherits all of its behaviour from BaseMainActivity.
 */
package com.tellanix.uim.activity;

public class MainActivity extends BaseMainActivity {
}
