/*
 * Fetches printers for the print flow, either the user's own printers or every printer across the
 * company's networks. It shows them or an empty state and remembers the last non-empty list. It
 * also forwards a chosen printer to the print-options step and asks the API to send connector
 * install instructions. Each callback runs on the main thread and touches the view only if one is
 * still attached.
 */
package com.pelrinex.android.presenters;

import com.pelrinex.android.R;
import com.pelrinex.android.views.IBaseView;
import com.pelrinex.android.views.ISelectPrinterView;
import com.pelrinex.api.callbacks.OperationCallback;
import com.pelrinex.api.callbacks.OperationCallbackBase;
import com.pelrinex.api.callbacks.VoidOperationCallback;
import com.pelrinex.api.models.Location;
import com.pelrinex.api.models.Network;
import com.pelrinex.api.models.Printer;

import java.util.ArrayList;

public class SelectPrinterPresenter extends PrintContextPresenter<ISelectPrinterView> {
	
	/**
	 * Replaced only by a non-empty fetch, and it can also be set from outside through
	 * setLastPrinters.
	 */
	private Printer[] lastPrinters;
	
	public SelectPrinterPresenter(ISelectPrinterView view) {
		super(view);
	}

    public Printer[] getLastPrinters() {
		return lastPrinters;
	}

	public void setLastPrinters(Printer[] lastPrinters) {
		this.lastPrinters = lastPrinters;
	}

	public void getMyPrinters() {

		getView().getBaseView().showBusyDialog();
		getBreezyClient().getUserPrinters(new OperationCallback<Printer[]>(OperationCallbackBase.DispatchType.MAIN_THREAD) {

			@Override
			protected void onCompleted(Printer[] result) {
				if (getView() != null) {
					// A null or empty result shows the empty state and leaves lastPrinters as it
					// was.
					if (result != null && result.length > 0) {
						lastPrinters = result;
						getView().showPrinters(result);
					} else {
						getView().showNoPrinters();
					}
					getView().getBaseView().dismissBusyDialog();
				}
			}

			@Override
			protected void onError(Exception error) {
				if (getView() != null) {
					getView().getBaseView().dismissBusyDialog();
					getView().getBaseView().onError(error);
				}
			}
		});
	}

	public void getMyCompanyPrinters() {
		getView().getBaseView().showBusyDialog();
		getBreezyClient().getMyCompanyPrinters(new OperationCallback<Network[]>(OperationCallbackBase.DispatchType.MAIN_THREAD) {

			@Override
			protected void onCompleted(Network[] result) {
				if (getView() != null) {
					ArrayList<Printer> printers = new ArrayList<>();
					// Flattens networks, then their locations, then their printers, keeping order.
					// For example, two networks that each have one location with three printers
					// give six printers.
					for(Network network : result)
						for (Location location : network.getLocations())
							for (Printer printer : location.getPrinters())
								printers.add(printer);
					if(printers.size() > 0) {
						Printer[] formatedPrinters = new Printer[printers.size()];
						// toArray fills the exactly sized array and returns it, so lastPrinters
						// and the array shown are the same object.
						lastPrinters = printers.toArray(formatedPrinters);
						getView().showPrinters(formatedPrinters);
					} else {
						getView().showNoPrinters();
					}
					getView().getBaseView().dismissBusyDialog();
				}
			}

			@Override
			protected void onError(Exception error) {
				if (getView() != null) {
					getView().getBaseView().dismissBusyDialog();
					getView().getBaseView().onError(error);
				}
			}
		});
	}

	public void selectPrintOptions(Printer selectedPrinter) {
		// A null printer is ignored without any feedback.
		if(selectedPrinter != null) {
			getView().navigateToSelectPrintOptions(selectedPrinter);
		}
	}

	public void installNow() {
		getBreezyClient().installConnector(new VoidOperationCallback(OperationCallbackBase.DispatchType.MAIN_THREAD) {
			@Override
			public void onCompleted() {
				// Checks both for a missing view and for a missing base view before telling the
				// user to check for the instructions.
				IBaseView view = getView() == null ? null : getView().getBaseView();
				if(view != null) {
					view.notifyUser(R.string.instructions_sent, R.string.check_instructions);
				}
			}

			@Override
			public void onError(Exception error) {
				if (getView() != null) {
					getView().getBaseView().onError(error);
				}
			}
		});
	}

}
