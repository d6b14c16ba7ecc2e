/*
 * Concrete login screen that inherits all of its behaviour from BaseLoginActivity.
 */
package com.tellanix.uim.activity;

public class LoginActivity extends BaseLoginActivity {
}
