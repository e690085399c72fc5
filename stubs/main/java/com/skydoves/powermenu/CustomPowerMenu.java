// Stand-in for the PowerMenu library's CustomPowerMenu (com.skydoves.powermenu): written for this project from its callers.
package com.skydoves.powermenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

/**
 * A popup menu: a PopupWindow holding a ListView fed by the given adapter. A click on an item
 * calls the listener with its position and item and leaves the menu open (the listener
 * dismisses it); a touch outside the menu or the back key dismisses it.
 */
public class CustomPowerMenu<T, E extends MenuBaseAdapter<T>> {

	private final PopupWindow popupWindow;

	CustomPowerMenu(Builder<T, E> builder) {
		final E adapter = builder.adapter;
		final OnMenuItemClickListener<T> listener = builder.listener;

		ListView listView = new ListView(builder.context);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null) {
					listener.onItemClick(position, adapter.itemAt(position));
				}
			}
		});

		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.WHITE);
		background.setCornerRadius(builder.menuRadius);

		popupWindow = new PopupWindow(listView, builder.width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(background);
		popupWindow.setElevation(builder.menuShadow);
		popupWindow.setOutsideTouchable(true);
	}

	public void showAsDropDown(View anchor, int xOff, int yOff) {
		popupWindow.showAsDropDown(anchor, xOff, yOff);
	}

	public void dismiss() {
		popupWindow.dismiss();
	}

	public static class Builder<T, E extends MenuBaseAdapter<T>> {

		private final Context context;
		private final E adapter;
		private OnMenuItemClickListener<T> listener;
		private float menuRadius = 0f;
		private float menuShadow = 0f;
		private int width = ViewGroup.LayoutParams.WRAP_CONTENT;

		public Builder(Context context, E adapter) {
			this.context = context;
			this.adapter = adapter;
		}

		public Builder<T, E> addItem(T item) {
			adapter.addItem(item);
			return this;
		}

		public Builder<T, E> setOnMenuItemClickListener(OnMenuItemClickListener<T> listener) {
			this.listener = listener;
			return this;
		}

		/** Accepted for the caller; the popup shows without an animation. */
		public Builder<T, E> setAnimation(MenuAnimation animation) {
			return this;
		}

		public Builder<T, E> setMenuRadius(float radius) {
			this.menuRadius = radius;
			return this;
		}

		public Builder<T, E> setMenuShadow(float shadow) {
			this.menuShadow = shadow;
			return this;
		}

		public Builder<T, E> setWidth(int width) {
			this.width = width;
			return this;
		}

		public CustomPowerMenu<T, E> build() {
			return new CustomPowerMenu<T, E>(this);
		}
	}
}
