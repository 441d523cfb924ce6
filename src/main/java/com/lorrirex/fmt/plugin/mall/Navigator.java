/*
 * Works out a walking route between two mall locations and turns stored routing points into
 * drawable Android Paths. The first constructor does all the work. When both locations share a
 * floor, it looks up one stored navigation. Otherwise it joins a start-floor navigation and a
 * destination-floor navigation through lifts that share a location code, and keeps the pair with
 * the smallest summed distance. Results are left in public fields (locations, floors, paths,
 * direction) for callers to read once isSuccess() returns true; cross-floor failures also show a
 * numbered toast.
 */
package com.lorrirex.fmt.plugin.mall;

import android.graphics.Path;
import android.graphics.Point;
import android.util.Log;

import com.lorrirex.fmt.FMTapp;
import com.lorrirex.fmt.activity.ScreenPage;
import com.lorrirex.fmt.data.orm.plugin.mall.MallFacility;
import com.lorrirex.fmt.data.orm.plugin.mall.MallFloor;
import com.lorrirex.fmt.data.orm.plugin.mall.MallLocation;
import com.lorrirex.fmt.data.orm.plugin.mall.MallNavigation;
import com.lorrirex.fmt.data.source.DataSource;
import com.lorrirex.fmt.util.Debug;
import com.lorrirex.fmt.util.Screen;
import com.orm.SugarRecord;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class Navigator
{

	private static final String TAG = "Navigator";
	public MallLocation initialStartLocation;
	public MallFloor finalFloor;
	public MallLocation initialEndLocation;
	private MallFloor initialFloor;

	public Path initialFloorPath;

	public MallLocation finalStartLocation;
	public MallLocation finalEndLocation;
	private ScreenPage activity;
	
	public String direction;
	public MallFacility initialEndPoiType;
	public Path finalFloorPath;
	boolean isSameFloor;
	private boolean navigationSuccess = false;

	/**
	 * Routes from initialStartLocation to finalEndLocation, using act only for failure toasts. On
	 * the same floor only finalStartLocation, finalEndLocation and finalFloorPath are filled, so
	 * initialStartLocation, initialEndLocation, finalFloor, initialFloorPath and direction stay
	 * null.
	 */
	public Navigator(MallLocation initialStartLocation, MallLocation finalEndLocation, ScreenPage act)
	{
		Log.i("Navigator", "Routing... " + initialStartLocation.location_code + " to "
				+ finalEndLocation.location_code + " " + initialStartLocation.id + "-" + finalEndLocation.id);

		this.finalEndLocation = finalEndLocation;
		// Null-safe floor comparison: two null floor_ids count as the same floor.
		if (this.finalEndLocation.floor_id == null ? initialStartLocation.floor_id == null
				: this.finalEndLocation.floor_id.equals(initialStartLocation.floor_id))
		{
			isSameFloor = true;
			this.finalStartLocation = initialStartLocation;
		}
		else
		{
			isSameFloor = false;
			this.initialStartLocation = initialStartLocation;
		}
		// Loaded in both branches, but read only for the direction comparison at the end of the
		// cross-floor branch.
		initialFloor = SugarRecord.findById(MallFloor.class, initialStartLocation.floor_id);

		if (isSameFloor)
		{
			this.finalFloorPath = getPath(this.finalStartLocation, this.finalEndLocation);
			if (this.finalFloorPath != null)
			{
				this.navigationSuccess = true;
			}
		}
		else
		{

			// Candidate lifts are the locations on the destination floor whose PLUGINENTITYID is 2
			// or 6.
			List<MallLocation> finalFloorLifts = SugarRecord.find(MallLocation.class,
					"FLOORID=? AND PLUGINENTITYID IN (2, 6)", this.finalEndLocation.floor_id.toString());

			String[] finalLiftIds = new String[finalFloorLifts.size()];
			if (finalFloorLifts == null || finalFloorLifts.size() == 0)
			{
				act.showToast("Cannot find lift/elevator at destination floor. [1]");
				Log.e(TAG, "Cannot find lift/elevator at destination floor. [1]");

			}
			else
			{
				int liftIndex = 0;
				for (MallLocation f : finalFloorLifts)
				{
					finalLiftIds[liftIndex] = f.id.toString();
					liftIndex++;
				}

				// Find the navigation from finalFloorLifts to finalEndLocation
				List<MallNavigation> finalNavigations = SugarRecord.find(
						MallNavigation.class,
						"FROMLOCATIONID IN (" + DataSource.makePlaceholders(finalLiftIds.length) + ") AND TOLOCATIONID = "
								+ this.finalEndLocation.id, finalLiftIds);
				Log.d("Navigator", Debug.array(finalLiftIds));
				if (finalNavigations == null || finalNavigations.size() == 0)
				{
					act.showToast("Cannot find navigation from lift/elevator at destination floor. [2]");
					Log.e(TAG, "Cannot find navigation from lift/elevator at destination floor. [2]");
				}
				else
				{
					String[] finalLiftCodes = new String[finalNavigations.size()];
					liftIndex = 0;
					for (MallNavigation nav : finalNavigations)
					{
						finalLiftCodes[liftIndex] = nav.from_location_code;
						// Each navigation from a lift to the destination seeds a PossibleRoute
						// keyed by that lift's location code; a second navigation from the same
						// code replaces the first.
						PossibleRoute pr = new PossibleRoute();
						pr.finalRoute = nav;
						this.routes.put(nav.from_location_code, pr);
						liftIndex++;
					}

					// The start-floor leg is matched to a destination-floor leg by equal
					// location_code, not by id, so lifts on different floors are joined through
					// their shared code.
					List<MallNavigation> initialNavigations = SugarRecord.find(
							MallNavigation.class,
							"FROMLOCATIONID=" + initialStartLocation.id + " AND TOLOCATIONCODE IN ("
									+ DataSource.makePlaceholders(finalLiftCodes.length) + ")", finalLiftCodes);
					Log.d("Navigator", Debug.array(finalLiftCodes));
					if (initialNavigations == null || initialNavigations.size() == 0)
					{
						act.showToast("Cannot find any matching navigation from device to lift/elevator. [3]");
						Log.e(TAG, "Cannot find any matching navigation from device to lift/elevator. [3]");
					}
					else
					{
						for (MallNavigation nav : initialNavigations)
						{
							// Navigations that end at a code with no destination-floor leg are
							// ignored; the put only re-stores the same object.
							PossibleRoute pr = this.routes.get(nav.to_location_code);
							if (pr != null)
							{
								pr.initialRoute = nav;
								this.routes.put(nav.to_location_code, pr);
							}
						}

						// Picks the completed route with the smallest initial plus final distance.
						// For example, legs 30+40=70 and 50+10=60 choose the second. On a tie, the
						// first completed route met in HashMap iteration order, which is
						// unspecified, is kept.
						boolean first = true;
						PossibleRoute shortest = null;
						for (String lc : routes.keySet())
						{
							PossibleRoute r = routes.get(lc);
							if (first)
							{
								if (r.isCompleted())
								{
									shortest = r;
									first = false;
								}
							}

							// shortest is non-null here because the first completed route has just
							// been stored above, and comparing it with itself changes nothing.
							if (r.isCompleted())
							{
								Log.d("DISTANCE", "current=" + r.getTotalDistance() + " shortest="
										+ shortest.getTotalDistance() + " " + r.toString());
								if (r.getTotalDistance() < shortest.getTotalDistance())
								{
									Log.d("DISTANCE", "current is shortest " + r.getTotalDistance());
									shortest = r;
								}

							}
						}

						Log.d(TAG, routes.toString());
						if (shortest == null)
						{
							act.showToast("No possible route found. [4]");
							Log.e("Navigator", "No possible route found. [4]");
						}
						else
						{

							// The chosen start-floor leg ends at one lift and the
							// destination-floor leg begins at the other; both are reloaded as
							// locations by id.
							this.initialEndLocation = SugarRecord.findById(MallLocation.class,
									shortest.initialRoute.to_location_id);
							this.finalStartLocation = SugarRecord.findById(MallLocation.class,
									shortest.finalRoute.from_location_id);

							this.initialFloorPath = getPath(shortest.initialRoute);
							this.finalFloorPath = getPath(shortest.finalRoute);

							Log.i("Navigator", "Routing found via" + shortest.initialRoute.to_location_code);

							this.initialEndPoiType = SugarRecord.findById(MallFacility.class,
									this.initialEndLocation.plugin_entity_id);
							this.finalFloor = SugarRecord.findById(MallFloor.class, this.finalEndLocation.floor_id);

							// UP when the start floor's order_no is larger than the destination
							// floor's, otherwise DOWN, including when they are equal.
							this.direction = this.initialFloor.order_no.intValue() > this.finalFloor.order_no.intValue() ? "UP" : "DOWN";

							this.navigationSuccess = true;
						}

					}
				}
			}

		}

	}

	/**
	 * Pairs a start-floor leg to a lift with the lift-to-destination leg sharing its code; either
	 * may be null until both queries have filled it.
	 */
	private class PossibleRoute
	{
		MallNavigation initialRoute;
		MallNavigation finalRoute;

		public boolean isCompleted()
		{
			return this.initialRoute != null && this.finalRoute != null;
		}

		/**
		 * Only valid once isCompleted() is true, since both legs are dereferenced.
		 */
		public int getTotalDistance()
		{
			return this.initialRoute.distance.intValue() + this.finalRoute.distance.intValue();
		}

		@Override
		public String toString()
		{
			if (this.isCompleted())
			{
				return String.format("Completed: %s Initial:%s[%s-%s]%s Final:%s[%s-%s]%s",
						this.isCompleted() ? "TRUE" : "FALSE",
						initialRoute.id.toString(),
						initialRoute.from_location_code,
						initialRoute.to_location_code,
						initialRoute.distance.toString(),
						finalRoute.id.toString(),
						finalRoute.from_location_code,
						finalRoute.to_location_code,
						finalRoute.distance.toString()
						);
			}
			else
				return "Not complete";
		}
	}


	/**
	 * Filled by field initialisation before either constructor body runs, so the first constructor
	 * can use it although it is declared below.
	 */
	private HashMap<String, PossibleRoute> routes = new HashMap<>();
	/**
	 * Records only the destination and its floor; no route is computed and isSuccess() stays
	 * false.
	 */
	public Navigator(MallLocation finalEndLocation)
	{
		this.finalEndLocation = finalEndLocation;
		this.finalFloor = SugarRecord.findById(MallFloor.class, this.finalEndLocation.floor_id);
	}


	/**
	 * Builds a Path from the navigation's sorted_routing JSON array, wrapped as {"points": ...} so
	 * it parses into NavigationLayer.SortedRouting. Strings of length 2 or less, such as "[]", are
	 * skipped; a parse failure or an empty point list returns null.
	 */
	public Path getPath(MallNavigation nav)
	{
		Path path = null;
		if(nav.sorted_routing != null && nav.sorted_routing.length() > 2)
		{
			try {
				NavigationLayer.SortedRouting routing = FMTapp.getJsonMapper().readValue("{\"points\":" + nav.sorted_routing +"}", NavigationLayer.SortedRouting.class);
				if(routing.points.size() > 0)
				{
					path = new Path();
					boolean first = true;
					for (Point np : routing.points) {
						// Scales each point in place by Screen.RESIZE_FACTOR with rounding, e.g.
						// (100, 50) at 1.5 becomes (150, 75). The first point starts the path and
						// each later one adds a straight segment.
						if (Screen.RESIZE_FACTOR != 1.0f)
							np.set(Math.round(np.x * Screen.RESIZE_FACTOR), Math.round(np.y * Screen.RESIZE_FACTOR));
						if (first) {
							path.moveTo(np.x, np.y);
							first = false;
						} else
							path.lineTo(np.x, np.y);
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return path;
	}

	/**
	 * Same parsing as getPath(MallNavigation), but the navigation is looked up by the from and to
	 * location ids.
	 */
	public Path getPath(MallLocation from, MallLocation to)
	{
		Path path = null;
		List<MallNavigation> res = SugarRecord.find(MallNavigation.class, "FROMLOCATIONID=? AND TOLOCATIONID=?", from.id.toString(), to.id.toString());

		// Only the first matching navigation is used. A null or empty sorted_routing gives no path,
		// and "[]" gets past this check and then yields no points.
		if(res != null && res.size() > 0 && res.get(0).sorted_routing != null && res.get(0).sorted_routing.length() > 0)
		{
			Log.e("Navigator", "getPath() = " + res.get(0).sorted_routing);
			try {
				NavigationLayer.SortedRouting routing = FMTapp.getJsonMapper().readValue("{\"points\":" + res.get(0).sorted_routing + "}", NavigationLayer.SortedRouting.class);
				if(routing.points.size() > 0)
				{
					path = new Path();
					boolean first = true;
					for(Point np :  routing.points)
					{
						if(Screen.RESIZE_FACTOR != 1.0f)
							np.set(Math.round(np.x * Screen.RESIZE_FACTOR), Math.round(np.y * Screen.RESIZE_FACTOR));
						if(first)
						{
							path.moveTo(np.x, np.y);
							first = false;
						}
						else
							path.lineTo(np.x, np.y);
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else
		{
			// A missing navigation is only logged; the caller gets a null path.
			String msg = "getPath(" + from.location_code +"," + to.location_code+") ";

			Log.e("Navigator", "No route found. " + msg);
		}

		return path;

	}

	/**
	 * True only after the same-floor path was built or a cross-floor route was chosen.
	 */
	public boolean isSuccess()
	{
		return navigationSuccess;
	}
}
