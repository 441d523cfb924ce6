/*
 * Hosts the shop search box, a category button and a results list, and runs shop lookups off the
 * main thread. Typing and the keyboard search action start a filtered lookup, while the category
 * button starts an unfiltered one. Each start cancels any lookup still running, so only the newest
 * result reaches onPostExecute. ShowShopByCategories groups matching shops under their categories
 * and hands the flat list to ShopByCategoryAdapter, which calls back hideKeyboard and hideResult
 * when a shop is picked.
 */
package com.lorrirex.fmt.plugin.mall.shop;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrirex.fmt.R;
import com.lorrirex.fmt.activity.ScreenPage;
import com.lorrirex.fmt.data.orm.plugin.mall.MallShop;
import com.lorrirex.fmt.data.orm.plugin.mall.MallShopCategory;
import com.lorrirex.fmt.plugin.mall.MallFloorPlugin;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ShopSearchLayout extends RelativeLayout
{
	private final ScreenPage activity;
	private final EditText etSearchBox;
	private final MallFloorPlugin plugin;
	private ShowShopByCategories showByCategoryTask;
	private final ShopByCategoryAdapter shopByCategoryResultAdapter;
	private final LinearLayout rlCategoryResult;

	public ShopSearchLayout(ScreenPage activity, MallFloorPlugin plugin)
	{
		super(activity);
		this.activity = activity;
		this.plugin = plugin;

		// Inflating with this as root attaches the layout to this view and returns this view,
		// which is why the cast to RelativeLayout holds.
		RelativeLayout rlSearchLayout = (RelativeLayout) inflate(getContext(), R.layout.plugin_mall_shop_search_button, this);
		this.etSearchBox = (EditText) rlSearchLayout.findViewById(R.id.etSearchBox);
		Button btnShopCategory = (Button) rlSearchLayout.findViewById(R.id.btnShopCategory);

		this.rlCategoryResult = (LinearLayout) rlSearchLayout.findViewById(R.id.rlCategoryResult);

		/*
			Auto hide keyboard when edit text loses focus
		 */
		this.etSearchBox.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (v.getId() == R.id.etSearchBox && !hasFocus)
				{
					InputMethodManager imm = (InputMethodManager) ShopSearchLayout.this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});

		// Every edit, including clearing the box, starts a new filtered lookup.
		this.etSearchBox.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				performSearch(s.toString());
			}
		});

		this.etSearchBox.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					performSearch(v.getText().toString());
					handled = true;
				}
				return handled;
			}
		});

		btnShopCategory.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Setting the text fires the watcher and starts an empty-string lookup, which the
				// following performShowByCategory call cancels and replaces with an unfiltered
				// one.
				etSearchBox.setText("");
				performShowByCategory();
			}
		});

		RecyclerView rvShopByCategoryResult = new RecyclerView(getContext());
		rvShopByCategoryResult.setLayoutManager(new LinearLayoutManager(getContext()));

		this.shopByCategoryResultAdapter = new ShopByCategoryAdapter(activity, plugin, this);


		rvShopByCategoryResult.setAdapter(shopByCategoryResultAdapter);

		rlCategoryResult.addView(rvShopByCategoryResult);

	}

	private void performShowByCategory()
	{
		this.hideKeyboard();
		// cancel(true) keeps a stale lookup from delivering onPostExecute, so an older query can't
		// overwrite newer results; performSearch keeps the same guard.
		if (showByCategoryTask != null)
		{
			showByCategoryTask.cancel(true);
			showByCategoryTask = null;
		}
		showByCategoryTask = new ShowShopByCategories();
		showByCategoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void performSearch(String search)
	{
		if (showByCategoryTask != null)
		{
			showByCategoryTask.cancel(true);
			showByCategoryTask = null;
		}
		showByCategoryTask = new ShowShopByCategories();
		showByCategoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, search);
	}

	/**
	 * Only hides the list; the next finished lookup makes it visible again.
	 */
	public void hideResult()
	{
		this.rlCategoryResult.setVisibility(View.INVISIBLE);
	}

	public void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etSearchBox.getWindowToken(), 0);
	}


	private class ShowShopByCategories extends AsyncTask<String, Void, List<Object>>
	{

		@Override
		protected List<Object> doInBackground(String... filter)
		{
			List<Object> result = new ArrayList<>();

			LongSparseArray<List<Object>> data = new LongSparseArray<>();
			Iterator<MallShop> it;
			// Compares the lower-cased filter with a name that starts with it, a word in the name
			// that starts with it, a lot number containing it once REPLACE has removed backslashes
			// and dashes, or an acronym starting with its upper-case form. For "ab" the arguments
			// are "ab%", "% ab%", "%ab%" and "AB%". An empty filter gives "%", which matches every
			// shop.
			if (filter != null && filter.length == 1)
			{
				it = SugarRecord.findAsIterator(
						MallShop.class,
						"LOWER(SHOPNAME) LIKE ? OR LOWER(SHOPNAME) LIKE ? OR REPLACE(REPLACE(LOWER(LOTNO), \"\\\", \"\"), \"-\", \"\") LIKE ? OR ACRONYM LIKE ?",
						new String[]
						{
								filter[0].toLowerCase() + "%", "% " + filter[0].toLowerCase() + "%", "%" + filter[0].toLowerCase() + "%", filter[0].toLowerCase().toUpperCase() + "%"
						},
						null,
						"SHOPNAME ASC",
						null);
			}
			else
			{
				// With no filter every shop is read, still in name order.
				it = SugarRecord.findAsIterator(
						MallShop.class,
						"",
						new String[]{},
						null,
						"SHOPNAME ASC",
						null
				);
			}

			// Buckets shops by category_id, keeping name order inside each bucket.
			while (it.hasNext())
			{
				MallShop shop = it.next();

				if (data.get(shop.category_id) == null)
				{
					data.put(shop.category_id, new ArrayList<>());
				}

				data.get(shop.category_id).add(shop);
			}

			Iterator<MallShopCategory> itc = SugarRecord.findAsIterator(
					MallShopCategory.class,
					"",
					new String[]{},
					null,
					"ORDERNO ASC",
					null
			);

			// Walks categories by ORDERNO and, for each one with shops, emits its title, a header
			// row, then its shops with another header after every tenth. A category of 23 shops
			// yields title, header, 10 shops, header, 10 shops, header, 3 shops. Empty categories
			// are skipped, and shops whose category_id matches no category are dropped.
			while (itc.hasNext())
			{
				MallShopCategory category = itc.next();

				if (data.get(category.id) != null && data.get(category.id).size() > 0)
				{
					result.add(category);
					result.add(new String()); // header row

					int i = 1;
					for (Object shop : data.get(category.id))
					{
						result.add(shop);

						if (i % 10 == 0)
							result.add(new String()); // repeat the header row every 10 shops
						i++;
					}
				}
			}
			return result;
		}


		@Override
		protected void onPostExecute(List<Object> result)
		{
			super.onPostExecute(result);
			rlCategoryResult.setVisibility(View.VISIBLE);
			// An empty result becomes a single unsaved category named "No result", shown as one
			// title row.
			if (result.size() == 0)
			{
				MallShopCategory c = new MallShopCategory();
				c.category_name = "No result";
				result.add(c);
			}

			shopByCategoryResultAdapter.setData(result);
		}
	}


}
