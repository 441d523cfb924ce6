/*
 * Binds the mixed list built by ShopSearchLayout to a RecyclerView. MallShop items become
 * clickable shop rows, MallShopCategory items become plain title text, and any other object
 * becomes a bold column-header row. getItemViewType picks the type by runtime class,
 * onCreateViewHolder builds the matching holder, and onBindViewHolder fills only shops and
 * categories, since header rows carry no data. Tapping a shop hides the search layout's keyboard
 * and results and asks the plugin to show that shop.
 */
package com.lorrirex.fmt.plugin.mall.shop;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrirex.fmt.R;
import com.lorrirex.fmt.activity.ScreenPage;
import com.lorrirex.fmt.data.orm.plugin.mall.MallShop;
import com.lorrirex.fmt.data.orm.plugin.mall.MallShopCategory;
import com.lorrirex.fmt.plugin.mall.MallFloorPlugin;

import java.util.ArrayList;
import java.util.List;

public class ShopByCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

	private static final int TYPE_SHOP = 1;
	private static final int TYPE_CATEGORY = 2;
	private static final int TYPE_HEADER = 3;
	private final List<Object> data;
	private final MallFloorPlugin plugin;
	private final ShopSearchLayout rlSearchBox;
	private final ScreenPage activity;
	private List<MallShop> shops = new ArrayList<>();

	public ShopByCategoryAdapter(ScreenPage activity, MallFloorPlugin plugin, ShopSearchLayout rlSearchBox)
	{
		this.activity = activity;
		this.plugin = plugin;
		this.data = new ArrayList<>();
		this.rlSearchBox = rlSearchBox;
	}

	/**
	 * Copies the given list into the adapter's own list, so later changes to the caller's list
	 * don't affect what is shown, then redraws every row.
	 */
	public void setData(List<Object> data)
	{
		this.data.clear();
		this.data.addAll(data);
		this.notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		return this.data.size();
	}

	@Override
	public int getItemViewType(int position)
	{
		// Anything that is neither a shop nor a category, such as the empty strings the search
		// task inserts, is treated as a header.
		return (this.data.get(position) instanceof MallShop)? TYPE_SHOP : (this.data.get(position) instanceof MallShopCategory) ? TYPE_CATEGORY : TYPE_HEADER;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		RecyclerView.ViewHolder holder;
		switch (viewType)
		{
			case TYPE_SHOP:
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.plugin_mall_shop_search_result_row, parent, false);
				holder = new ShopViewHolder(view, this.plugin);
				break;
			case TYPE_CATEGORY:
				// Category titles are a TextView built in code rather than inflated.
				TextView t = new TextView(parent.getContext());
				t.setTextSize(20.0f);
				t.setTextColor(0xFF0000FF);
				holder = new CategoryViewHolder(t);
				break;
			default:
				// The header reuses the shop row layout, inflated with null as root, and relies on
				// every direct child being a TextView. Each child's default text is wrapped in
				// <b>, so the layout's own labels become bold column titles.
				LinearLayout llHeader = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.plugin_mall_shop_search_result_row, null);
				for(int i=0; i < llHeader.getChildCount(); i++)
				{
					TextView tv = (TextView) llHeader.getChildAt(i);
					tv.setText(Html.fromHtml("<b>" + tv.getText() + "</b>"));
				}
				holder = new HeaderViewHolder(llHeader);

		}
		return holder;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
	{
		Object o = this.data.get(position);

		// Header holders match neither case and are left unbound.
		switch (holder.getItemViewType())
		{
			case TYPE_SHOP:
				MallShop shop = (MallShop) o;
				((ShopViewHolder) holder).set(shop);
				break;
			case TYPE_CATEGORY:
				MallShopCategory category = (MallShopCategory) o;
				((CategoryViewHolder) holder).set(category);

		}
	}

	public class ShopViewHolder extends RecyclerView.ViewHolder
	{
		TextView tvShopName;
		TextView tvShopFloor;
		TextView tvShopLotNo;
		View view;
		private final MallFloorPlugin plugin;
		private MallShop shop;

		public ShopViewHolder(View view, MallFloorPlugin plugin)
		{
			super(view);
			this.view = view;
			this.tvShopName = (TextView) view.findViewById(R.id.tvShopName);
			this.tvShopFloor = (TextView) view.findViewById(R.id.tvShopFloor);
			this.tvShopLotNo = (TextView) view.findViewById(R.id.tvShopLotNo);
			this.plugin = plugin;
		}

		private void set(MallShop data)
		{
			this.tvShopName.setText(data.shop_name);
			// The floor column shows the floor code looked up through the plugin from the shop's
			// floor_id.
			this.tvShopFloor.setText(this.plugin.getFloor(data.floor_id).floor_code);
			this.tvShopLotNo.setText(data.lot_no);
			this.shop = data;
			// The listener is replaced on each bind and reads the shop field, so a recycled row
			// always opens the shop it currently shows.
			this.view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					rlSearchBox.hideKeyboard();
					rlSearchBox.hideResult();
					plugin.showPoi(shop);
				}
			});
		}
	}

	public class CategoryViewHolder extends RecyclerView.ViewHolder
	{

		private final TextView title;

		public CategoryViewHolder(View itemView)
		{
			super(itemView);
			this.title = (TextView) itemView;
		}

		public void set(MallShopCategory category)
		{
			this.title.setText(category.category_name);
		}
	}

	public class HeaderViewHolder extends RecyclerView.ViewHolder
	{
		public HeaderViewHolder(View itemView)
		{
			super(itemView);

		}
	}
}
