/*
 * Screen fragment that shows an email label with two buttons and an up-enabled toolbar. A static
 * factory packs the caller's values into the argument Bundle. onCreateView takes its view from the
 * superclass and then copies those arguments into the account, name, email and password fields.
 * The view fields are filled from outside by the matching binding class.
 */
package com.tellanix.uim.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;

import com.tellanix.uim.BaseFragment;
import com.tellanix.uim.R;

public class ValidationFragment extends BaseFragment {
	private static final String TAG = "ValidationFragment";

	/**
	 * Set and cleared by ValidationFragment_ViewBinding, so this is null before binding and after
	 * unbind.
	 */
	TextView textEmail;
	Button btnContinue;
	Button btnResendCode;

	Unbinder unbinder;
	String account, name, email, password;

	/**
	 * Values travel in the argument Bundle rather than in constructor fields, so the framework can
	 * restore them when it recreates the fragment.
	 */
	public static ValidationFragment newInstance(int instance, String username, String userEmail, String emailToken,
			String userPassword) {
		Bundle args = new Bundle();
		args.putInt("com.tellanix.uim.argsInstance", instance);
		args.putString("", username);
		args.putString("", userEmail);
		args.putString("", emailToken);
		args.putString("", userPassword);
		ValidationFragment fragment = new ValidationFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected void configureActionBar() {
		super.configureActionBar();
		// viewFragment must already hold the inflated layout, and that layout must contain
		// R.id.toolbar; otherwise setTitle throws NullPointerException.
		toolbar = (Toolbar) viewFragment.findViewById(R.id.toolbar);
		toolbar.setTitle("");
		((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected int layoutRes() {
		return R.layout.fragment_validation;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The superclass builds the view first, and only then are the arguments read, so the
		// fields are empty until this has run.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		account = getArguments().getString("");
		name = getArguments().getString("");
		email = getArguments().getString("");
		password = getArguments().getString("");

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public void onViewClicked(View view) {
		view.getId();
	}
}
