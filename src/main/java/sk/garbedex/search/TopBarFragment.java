package sk.garbedex.search;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import sk.garbedex.C;
import sk.garbedex.R;

/**
 * Fragment rendering the topbar.
 * Provides search function.
 */
public class TopBarFragment extends Fragment
{
	/**
	 * Default TopBar mode will display the logotype,
	 * name of the application and a 'search' button.
	 */
	public static final int MODE_DEFAULT = 0;
	/**
	 * Search mode will display a search bar to
	 * the user.
	 */
	public static final int MODE_SEARCH = 1;
	/**
	 * Back mode is like {@link #MODE_DEFAULT},
	 * but also shows a back button that flies in.
	 */
	public static final int MODE_BACK = 2;
	
	/**
	 * The mode in which this TopBar is in.
	 */
	private int mode;
	
	/**
	 * Our callback.
	 */
	private TopBarCallback callback;

	/** The top-level view of this fragment */
	private View root;
	
	/** The system input method manager, operates with keyboard */
	private InputMethodManager imm;
	
	/**
	 * Default constructor.
	 * Callback is set to null and the mode is
	 * set to {@link #MODE_DEFAULT}.
	 */
	public TopBarFragment()
	{
		// The framework recreates fragments through this constructor: onCreate puts back the saved
		// mode, and the activity sets the callback again.
		this(MODE_DEFAULT, null);
	}
	/**
	 * Parametric constuctor.
	 * @param mode the TopBar mode.
	 * @param callback the callback to attach.
	 */
	public TopBarFragment(int mode, TopBarCallback callback)
	{
		// Only the three MODE_ constants, 0 to 2, are accepted.
		if (mode < 0 || mode > 2)
			throw new IllegalStateException("Invalid mode, must by integeer between 0 and 2");
		
		this.mode = mode;
		this.callback = callback;
	}
	/**
	 * Sets the callback.
	 * @param callback the callback to attach. 
	 */
	public void setCallback(TopBarCallback callback)
	{
		this.callback = callback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
			mode = savedInstanceState.getInt("mode", mode);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("mode", mode);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Fetched here because the click listeners and onResume use it.
		imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		switch (mode)
		{
			case MODE_SEARCH:
			{
				root = inflater.inflate(R.layout.top_bar_search, container, false);
				if (root != null)
					initSearch();
				else
					Log.e("TopBarFragment-Search", "Root is null :/");
				break;
			}
			case MODE_BACK:
			{
				root = inflater.inflate(R.layout.top_bar_back, container, false);
				if (root != null)
					initBack();
				else
					Log.e("TopBarFragment-Back", "Root is null :/");
				break;
			}
			// MODE_DEFAULT lands here, since the constructor allows no other value.
			default:
			{
				root = inflater.inflate(R.layout.top_bar_simple, container, false);
				if (root != null)
					initDefault();
				else
					Log.e("TopBarFragment-Default", "Root is null :/");
			}
		}
		return root;
	}
	
	/**
	 * Prepares the TopBar in {@link #MODE_DEFAULT}.
	 */
	private void initDefault()
	{
		ImageButton search = (ImageButton)root.findViewById(R.id.button_search);
		
		root.findViewById(R.id.logo).setOnClickListener(new OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				if (callback != null)
					callback.onHome();
			}
		});
		search.setOnClickListener(new OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				if (callback != null)
				{
					callback.onSearchStart();
				}
			}
		});
	}
	
	/**
	 * Prepares the TopBar in {@link #MODE_BACK}.
	 */
	private void initBack()
	{
		ImageButton back = (ImageButton)root.findViewById(R.id.button_back);
		back.setOnClickListener(new OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				if (callback != null)
					getActivity().onBackPressed();
			}
		});
		
		ImageButton search = (ImageButton)root.findViewById(R.id.button_search);
		search.setOnClickListener(new OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				if (callback != null)
					callback.onSearchStart();
			}
		});
		
		// fly in the back button
		Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fly_in_from_left_with_bounce);
		
		root.findViewById(R.id.logo).setOnClickListener(new OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				if (callback != null)
					callback.onHome();
			}
		});
		// The back button animation starts only after every listener is attached, and only if it
		// loaded.
		if (anim != null)
			back.startAnimation(anim);
	}
	
	/**
	 * Prepares the TopBar in {@link #MODE_SEARCH}.
	 */
	private void initSearch()
	{
		// This 'Cancel' button
		Button button = (Button)root.findViewById(R.id.button_cancel);
		button.setTypeface(C.getTypeface(C.HELVETICA_NEUE_CONDENSED_BOLD, getActivity()));
		button.setOnClickListener(new OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				// hide keyboard
				EditText edit = (EditText)root.findViewById(R.id.edit_search);
				// The back press needs a callback, but the keyboard is hidden either way.
				if (callback != null)
					getActivity().onBackPressed();
				
				imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
				
			}
		});
		
		
		// the search bar
		final EditText query = (EditText)root.findViewById(R.id.edit_search);
		query.setTypeface(C.getTypeface(C.HELVETICA_NEUE_CONDENSED_BOLD, getActivity()));
		query.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			
			@Override
			public void afterTextChanged(Editable s)
			{
				// This fires on every edit, so each keystroke sends a search with the current
				// text. Clearing the field sends an empty query.
				if (query.getText() != null)
				{
					if (callback != null)
						callback.searchFor(query.getText().toString());
				}
			}
		});
		query.setOnEditorActionListener(new OnEditorActionListener()
		{
			
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
			{
				// Enter button clicked when user typed a query
				if (textView.getText() != null && !textView.getText().toString().equals(""))
				{
					boolean result = false;

					if (callback != null)
						callback.searchFor(textView.getText().toString());

					if (actionId == EditorInfo.IME_ACTION_SEARCH)
					{
						if (callback != null)
						{
							// hide keyboard
							imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
							result = true;
						}
					}
					return result;
				}
				else
				{
					return false;
				}
			}
		});
		
		
		// This magnifying glass's onClick
		ImageButton search = (ImageButton)root.findViewById(R.id.button_search);
		search.setOnClickListener(new OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				// hide keyboard
				EditText edit = (EditText)root.findViewById(R.id.edit_search);
				// Without a callback the magnifying glass does nothing, and the keyboard stays
				// open.
				if (callback != null && edit.getText() != null)
				{
					imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
					
					callback.searchFor(edit.getText().toString());
				}
			}
		});
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// focus and open keyboard on EditText
		if (mode == MODE_SEARCH && root != null)
		{
			final EditText query = (EditText)root.findViewById(R.id.edit_search);
			query.requestFocus();
			// The delay gives the window time to take focus after resume, because a showSoftInput
			// request made at once can be ignored.
			query.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					imm.showSoftInput(query, InputMethodManager.SHOW_IMPLICIT);	
				}
			}, 500);
		}
	}
	
	
	/**
	 * Get this TopBar's mode.
	 * @return the mode.
	 */
	public int getMode()
	{
		return mode;
	}
}
