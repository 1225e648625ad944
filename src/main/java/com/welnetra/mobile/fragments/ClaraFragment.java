package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.TaskUtils;

import java.util.ArrayList;

/**
 * The tip jar: a row for the tip and, when a product is set for it, one for the super tip, each
 * with its store price. Tapping a row starts the purchase through the tracker's tip purchase
 * manager; when the store cannot sell the product, an alert says so. The rows are refreshed when a
 * tip transaction ends.
 */
public class ClaraFragment extends BaseListFragmentTinted {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		baseName = "Clara";

		// The prices may arrive from the store after the first update.
		addUpdateEvent(Tracker.getInstance(), "Tracker_TipTransactionCompleted");

		update();
	}

	@Override
	public void onResume() {
		super.onResume();
		update();
	}

	@Override
	protected void update() {
		if (getActivity() == null) return;
		if (!created) return;

		Tracker tracker = Tracker.getInstance();
		ArrayList<BaseArrayAdapterItem> items = new ArrayList<BaseArrayAdapterItem>();

		BaseArrayAdapterItem tipItem = new BaseArrayAdapterItem(getResourceString(R.string.clara_tip_title), null, tracker.getPriceForProductID(tracker.getTipProductID()));
		tipItem.imageResourceId = R.drawable.item_coffee;
		tipItem.detailTask = new TaskUtils.ITask() {
			@Override
			public void run() {
				purchaseTip(false);
			}
		};
		items.add(tipItem);

		if (tracker.getSuperTipProductID().length() > 0) {
			BaseArrayAdapterItem superTipItem = new BaseArrayAdapterItem(getResourceString(R.string.clara_super_tip_title), null, tracker.getPriceForProductID(tracker.getSuperTipProductID()));
			superTipItem.imageResourceId = R.drawable.item_coffee;
			superTipItem.detailTask = new TaskUtils.ITask() {
				@Override
				public void run() {
					purchaseTip(true);
				}
			};
			items.add(superTipItem);
		}

		setListAdapter(new BaseArrayAdapter(getActivity(), items));
	}

	private void purchaseTip(boolean superTip) {
		if (getActivity() == null) return;

		Tracker tracker = Tracker.getInstance();
		boolean canPurchase = superTip ? tracker.canPurchaseSuperTip() : tracker.canPurchaseTip();
		if (!canPurchase) {
			showAlert(R.string.purchases_disabled_alert);
			return;
		}

		if (superTip) {
			tracker.purchaseSuperTip(getActivity());
		} else {
			tracker.purchaseTip(getActivity());
		}
	}
}
