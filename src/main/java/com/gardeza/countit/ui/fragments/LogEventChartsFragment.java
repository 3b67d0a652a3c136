/*
 * Draws two charts for one item from the event list that the host ItemDetailsActivity supplies: a
 * bar chart counting increment, decrement and restart events per time slot, and a line chart of
 * the item's value per slot. onCreateView calls setUiComponents, which looks up both charts and
 * passes to setEventsUi for styling and a first setCharts; refresh reruns setCharts so the charts
 * follow new data. setCharts walks back from 23:59 today in steps of one day, or one hour when the
 * day range is 1, and reads the event list with a single cursor. The cursor only advances while
 * the next event falls in the current slot, so the list must be ordered newest first.
 */
package com.gardeza.countit.ui.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.Legend;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.github.mikephil.charting.utils.XLabels;
import com.github.mikephil.charting.utils.YLabels;
import com.gardeza.commons.ui.fragments.RefreshableFragment;
import com.gardeza.countit.IntentCreator;
import com.gardeza.countit.components.MyMarkerView;
import com.gardeza.countit.database.LogEvent;
import com.gardeza.countit.managers.DateFormatManager;
import com.gardeza.countit.managers.PreferencesManager;
import com.gardeza.countit.ui.ItemDetailsActivity;
import com.gardeza.countit.util.ActivityUtils;
import com.gardeza.countit.util.DateUtils;
import com.gardeza.inventory.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Fragment that shows charts of the events that have occurred for an item.
 *
 */
public class LogEventChartsFragment extends RefreshableFragment
		implements View.OnClickListener {

	/** Bar chart that represents the different types of events (increments, decrements and restarts) */
	private BarChart mBarChart;

	/** Line chart that represents the evolution of the item's value */
	private LineChart mLineChart;

	public static RefreshableFragment create() {
		return new LogEventChartsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_log_event_charts, container, false);
		// setUiComponents must run before the view is returned, because refresh and setCharts use
		// the chart fields it assigns.
		setUiComponents(view);
		return view;
	}

	@Override
	public void refresh() {
		// Only the charts' data is rebuilt here; the styling applied in setEventsUi stays in
		// place.
		setCharts();
	}

	/**
	 * Only bt_more_charts registers this fragment as its listener, so every click sends the email
	 * intent, with email_not_available as the warning resource.
	 */
	@Override
	public void onClick(View view) {
		// Check if email is configured
		ActivityUtils.startActivityOrWarn(
				getActivity(),
				IntentCreator.createEmailIntent(),
				R.string.email_not_available);
	}

	/**
	 * Sets the activities components with logic.
	 */
	private void setUiComponents(View view) {
		mBarChart = (BarChart) view.findViewById(R.id.clicks_chart);
		mLineChart = (LineChart) view.findViewById(R.id.daily_chart);

		view.findViewById(R.id.bt_more_charts).setOnClickListener(this);
		setEventsUi();
	}

	/**
	 * Sets up the bar chart which represents the different types of events (increments, decrements and restarts)
	 * and the line chart which represents the item's value.
	 */
	private void setEventsUi() {
		// Per-value labels are also turned off below; the limit of 20 covers charts that draw
		// them.
		mBarChart.setMaxVisibleValueCount(20);
		mBarChart.set3DEnabled(false);
		mBarChart.setDrawYValues(false);

		mBarChart.setPinchZoom(false);
		mBarChart.setDrawLegend(true);

		mBarChart.setDrawHorizontalGrid(true);
		mBarChart.setDrawVerticalGrid(false);
		mBarChart.setDrawGridBackground(false);
		mBarChart.setDrawBarShadow(false);

		mBarChart.setDescription("");
		mBarChart.setNoDataTextDescription(getString(R.string.chart_no_data));

		// add a custom MarkerView (extend MarkerView) and specify the layout
		// to use for it
		mBarChart.setDrawHighlightArrow(false);
		// Both charts use the same marker layout from the commons module.
		mBarChart.setMarkerView(new MyMarkerView(getActivity(), com.gardeza.commons.R.layout.marker_view));
		mBarChart.animateY(1000);

		// Bar values go through the commons formatNumber, the same formatter the widget rows use.
		ValueFormatter barValueFormatter = new ValueFormatter() {
			@Override
			public String getFormattedValue(float value) {
				return com.gardeza.commons.utils.Utils.formatNumber(value);
			}
		};
		mBarChart.setValueFormatter(barValueFormatter);

		XLabels xl = mBarChart.getXLabels();
		xl.setPosition(XLabels.XLabelPosition.BOTTOM);
		xl.setCenterXLabelText(true);

		// Y Axis
		YLabels yLabels = mBarChart.getYLabels();
		// Bar values are event counts, so the Y axis shows whole numbers only.
		yLabels.setUseDecimalLabels(false);
		yLabels.setPosition(YLabels.YLabelPosition.LEFT);


		mLineChart.setMaxVisibleValueCount(20);
		mLineChart.setDrawUnitsInChart(false);
		mLineChart.setDrawYValues(false);

		mLineChart.setDescription("");
		mLineChart.setDrawHorizontalGrid(true);
		mLineChart.setDrawVerticalGrid(false);
		mLineChart.setDrawGridBackground(false);
		mLineChart.setNoDataTextDescription(getString(R.string.chart_no_data));

		// scaling can now only be done on x- and y-axis separately
		mLineChart.setPinchZoom(false);
		mLineChart.setDragEnabled(true);
		mLineChart.setScaleEnabled(true);
		mLineChart.animateY(1000);
		// add a custom MarkerView (extend MarkerView) and specify the layout
		// to use for it
		mLineChart.setMarkerView(new MyMarkerView(getActivity(), com.gardeza.commons.R.layout.marker_view));

		ValueFormatter lineValueFormatter = new ValueFormatter() {
			@Override
			public String getFormattedValue(float value) {
				return com.gardeza.commons.utils.Utils.formatNumber(value);
			}
		};
		mLineChart.setValueFormatter(lineValueFormatter);

		XLabels lineXLabels = mLineChart.getXLabels();
		lineXLabels.setPosition(XLabels.XLabelPosition.BOTTOM);
		lineXLabels.setCenterXLabelText(true);

		// Y Axis
		YLabels lineYLabels = mLineChart.getYLabels();
		lineYLabels.setPosition(YLabels.YLabelPosition.LEFT);
		// This starts without decimals; setCharts turns decimals on when any plotted value has a
		// fractional part.
		lineYLabels.setUseDecimalLabels(false);

		// The first data load runs here, before the legend settings below are applied to the same
		// charts.
		setCharts();

		Legend legend = mBarChart.getLegend();
		legend.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
		legend.setFormSize(10);
		legend.setXEntrySpace(10);

		Legend lineLegend = mLineChart.getLegend();
		lineLegend.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
		lineLegend.setFormSize(10);
		lineLegend.setXEntrySpace(10);
	}

	/**
	 * Sets the event and the value charts.
	 */
	private void setCharts() {
		// The cast throws unless the host is ItemDetailsActivity. A null list counts as no events,
		// which gives a chart of empty slots.
		List<LogEvent> events = ((ItemDetailsActivity) getActivity()).getData();
		if (null == events) {
			events = new ArrayList<>();
		}

		ArrayList<String> xVals = new ArrayList<>();
		Calendar calendar = Calendar.getInstance();
		// The first slot ends at 23:59 today; the seconds and milliseconds keep their current
		// values.
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);

		long range = ((ItemDetailsActivity) getActivity()).getDaysRange();
		boolean showHours = false;
		// A one-day range switches to hourly slots, and range then holds the activity's hour range
		// as the slot count.
		if (1 == range) {
			showHours = true;
			range = ((ItemDetailsActivity) getActivity()).getHoursRange();
		}

		ArrayList<Entry> valueEntries = new ArrayList<>();
		ArrayList<BarEntry> incrementEntries = new ArrayList<>();
		ArrayList<BarEntry> decrementEntries = new ArrayList<>();
		ArrayList<BarEntry> restartEntries = new ArrayList<>();

		int index = 0;
		boolean hasDecimals = false;
		boolean hasNeg = false;
		// Represents the counter to which all the events of a day are added
		for (int count = 0; count < range; count++) {
			// Each pass covers one slot, newest first: slot 0 is the current day or hour, slot 1
			// the one before it, and so on.
			String key;
			double value = 0;
			boolean noEvent = true;

			int incs = 0;
			int decs = 0;
			int restarts = 0;

			// Get all the events of the day
			while ((index < events.size()) &&
					((showHours && DateUtils.isSameHour(calendar, events.get(index).getTimestamp())) ||
					(!showHours && DateUtils.isSameDay(calendar, events.get(index).getTimestamp())))) {
				// The first matching event sets the slot's plotted value, so with events ordered
				// newest first the line shows the latest value in each slot.
				if (noEvent) {
					noEvent = false;
					value = events.get(index).getValue();
				}

				// An event of any other type is consumed but counted in no bar.
				switch (events.get(index).getEventType()) {
					case INCREMENT:
						incs++;
						break;
					case RESTART:
						restarts++;
						break;
					case DECREMENT:
						decs++;
						break;
				}
				index++;
			}

			// The label is taken before the calendar steps back, so it names the slot just
			// scanned. For example, with days, slot 0 is labelled today and the calendar then
			// moves to 23:59 yesterday for slot 1.
			if (showHours) {
				key = DateFormatManager.getInstance().formatHour(calendar.getTime());
				calendar.add(Calendar.HOUR_OF_DAY, -1);
			} else {
				key = DateFormatManager.getInstance().formatDay(calendar.getTime());
				calendar.add(Calendar.DAY_OF_YEAR, -1);
			}
			// x index 0 is the most recent slot, so the charts put the newest slot on the left.
			xVals.add(key);

			// Every slot gets a bar entry, with zero when nothing happened, so all three bar sets
			// hold range entries aligned with xVals.
			incrementEntries.add(new BarEntry(incs, count, key));
			decrementEntries.add(new BarEntry(decs, count, key));
			restartEntries.add(new BarEntry(restarts, count, key));

			// Only add the value if there was any value on that day
			if (!noEvent) {
				// Once any value has a fraction, hasDecimals stays true. For example, 2.5 % 1 is
				// 0.5, so the line's Y labels switch to decimals.
				if (!(hasDecimals || value % 1 == 0)) {
					hasDecimals = true;
				}
				// Empty slots add no entry, so the line joins each active slot directly to the
				// next one.
				valueEntries.add(new Entry((float) value, count, key));
				// hasNeg records whether any value is below zero; further down it stops the Y axis
				// from being forced to start at zero.
				if (!hasNeg && (value < 0)) {
					hasNeg = true;
				}
			}
		}

		// create a dataset and give it a type
		BarDataSet incrementDataSet = new BarDataSet(incrementEntries, getString(R.string.incremented));
		incrementDataSet.setColor(getResources().getColor(com.gardeza.commons.R.color.increment));

		BarDataSet decrementDataSet = new BarDataSet(decrementEntries, getString(R.string.decremented));
		decrementDataSet.setColor(getResources().getColor(com.gardeza.commons.R.color.decrement));

		BarDataSet restartDataSet = new BarDataSet(restartEntries, getString(R.string.restarted));
		restartDataSet.setColor(getResources().getColor(com.gardeza.commons.R.color.restart));

		LineDataSet dataSet = new LineDataSet(valueEntries, getString(R.string.value));
		// The dashes are 10 units of line and 5 units of gap, with phase 0.
		dataSet.enableDashedLine(10f, 5f, 0f);
		dataSet.setColor(Color.BLACK);
		dataSet.setCircleColor(Color.BLACK);
		dataSet.setLineWidth(1f);
		dataSet.setCircleSize(4f);
		dataSet.setFillAlpha(65);
		dataSet.setFillColor(Color.BLACK);

		// create a data object with the datasets
		ArrayList<BarDataSet> dataSets = new ArrayList<>();
		dataSets.add(incrementDataSet);
		dataSets.add(decrementDataSet);
		dataSets.add(restartDataSet);
		// All three sets share xVals, so each slot shows its increment, decrement and restart bars
		// side by side.
		BarData eventData = new BarData(xVals, dataSets);

		// set data
		mLineChart.getYLabels().setUseDecimalLabels(hasDecimals);
		mBarChart.setData(eventData);
		// notifyDataSetChanged recalculates the chart's ranges from the new data, and
		// postInvalidate asks for a redraw.
		mBarChart.notifyDataSetChanged();
		mBarChart.postInvalidate();

		mLineChart.setData(new LineData(xVals, dataSet));
		// Negative values always free the Y axis from zero; otherwise the user's start-at-zero
		// preference decides.
		if (hasNeg) {
			mLineChart.setStartAtZero(false);
		} else {
			mLineChart.setStartAtZero(PreferencesManager.isStartAtZero(getActivity()));
		}
		mLineChart.notifyDataSetChanged();
		mLineChart.postInvalidate();
	}
}
