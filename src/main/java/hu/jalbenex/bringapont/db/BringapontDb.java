/*
 * Defines the schema of bringapont.db as Table objects handed to the Db base constructor: links,
 * news, advice, trips, fuel stations, tourist objects with their detail tables, and the county and
 * city lists. Column types are Column flags joined with a bitwise or, and key columns carry
 * PRIMARY_KEY. tourism_object's JOIN columns share their names with the six child tables that
 * sight() and service() build, whose rows point back through tourism_object_id.
 */
package hu.jalbenex.bringapont.db;

import android.content.Context;

import ds.framework.db.Db;
import ds.framework.db.Table;
import ds.framework.db.Table.Column;

/**
 * The app's data base: the tables the loaders in hu.jalbenex.bringapont.data read and the sync
 * payloads of SyncValues fill through JSONToDb. Column names are the payloads' keys.
 */
public class BringapontDb extends Db {
	/**
	 * Short aliases of the Column flags, so each column reads as a type plus its markers, for
	 * instance INT | KEY.
	 */
	private static final int TEXT = Column.TEXT;
	private static final int INT = Column.INT;
	private static final int REAL = Column.REAL;
	private static final int KEY = Column.PRIMARY_KEY;
	/**
	 * Used only on the six tourism_object columns named after child tables.
	 */
	private static final int JOIN = Column.JOIN;
	
	public BringapontDb(Context context) {
		// Most tables key on an integer id; fuel_station keys on stationID, county on its name,
		// and city marks both name and county as key, so two cities of one name can sit in
		// different counties.
		super(context, "bringapont.db", 1,
			new Table("link",
				new Column("id", INT | KEY),
				new Column("name", TEXT)),
			new Table("news",
				new Column("id", INT | KEY),
				new Column("title", TEXT),
				new Column("lead", TEXT),
				new Column("date", TEXT),
				new Column("content", TEXT),
				new Column("image", TEXT)),
			new Table("advice",
				new Column("id", INT | KEY),
				new Column("title", TEXT),
				new Column("lead", TEXT),
				new Column("image", TEXT),
				new Column("content", TEXT),
				new Column("updatedate", TEXT),
				new Column("createdate", TEXT)),
			new Table("trip",
				new Column("id", INT | KEY),
				new Column("tripname", TEXT),
				new Column("username", TEXT),
				new Column("region", TEXT),
				new Column("triptype", TEXT),
				new Column("tripdifficulty", TEXT),
				new Column("lenghttrip", REAL),
				new Column("estimatedtime", INT),
				new Column("kmz", TEXT),
				new Column("createdate", TEXT),
				new Column("description", TEXT),
				new Column("image", TEXT),
				new Column("rating", INT),
				new Column("leveldiffernce", INT),
				new Column("sights", TEXT),
				new Column("kmz_path", TEXT),
				new Column("trackid", TEXT),
				new Column("fuelstations", TEXT),
				new Column("firstLocationLat", TEXT),
				new Column("updatedate", TEXT),
				new Column("firstLocationLon", TEXT),
				new Column("avgvote", REAL),
				new Column("uservote", INT),
				new Column("ispublished", INT)),
			new Table("fuel_station",
				new Column("stationID", INT | KEY),
				new Column("stationName", TEXT),
				new Column("country", TEXT),
				new Column("county", TEXT),
				new Column("city", TEXT),
				new Column("zipcode", TEXT),
				new Column("houseAddress", TEXT),
				new Column("latitude", REAL),
				// true, false or ""
				new Column("latitudeSpecified", TEXT),
				new Column("longitude", REAL),
				new Column("longitudeSpecified", TEXT),
				new Column("phoneNumber", TEXT),
				new Column("email", TEXT),
				new Column("openedSummerWeekDay", TEXT),
				new Column("openedSummerSaturday", TEXT),
				new Column("openedSummerSunday", TEXT),
				new Column("openedWinterWeekDay", TEXT),
				new Column("openedWinterSaturday", TEXT),
				new Column("openedWinterSunday", TEXT),
				new Column("winterToSummerDateSpecified", TEXT),
				new Column("summerToWinterDateSpecified", TEXT),
				// the JSON array of service names
				new Column("services", TEXT)),
			new Table("tourism_object",
				new Column("id", INT | KEY),
				new Column("Name", TEXT),
				new Column("Settlement", TEXT),
				new Column("Latitude", REAL),
				new Column("Longitude", REAL),
				new Column("Image", TEXT),
				new Column("Image120", TEXT),
				new Column("Image330", TEXT),
				// 1 sight, 2 accommodation, 3 hospitality, 4 both 2 and 3
				new Column("ServiceType", INT),
				new Column("ServiceSightNatural", JOIN),
				new Column("ServiceSightChurch", JOIN),
				new Column("ServiceSightMonument", JOIN),
				new Column("ServiceSightMuseum", JOIN),
				new Column("ServiceAccommodation", JOIN),
				new Column("ServiceHospitality", JOIN)),
			sight("ServiceSightNatural"),
			sight("ServiceSightChurch"),
			sight("ServiceSightMonument"),
			sight("ServiceSightMuseum"),
			service("ServiceAccommodation"),
			service("ServiceHospitality"),
			new Table("county",
				new Column("name", TEXT | KEY)),
			new Table("city",
				new Column("name", TEXT | KEY),
				new Column("county", TEXT | KEY))
		);
	}
	
	/**
	 * A child table of tourism_object with a sight's details; id is given by SQLite.
	 */
	private static Table sight(String name) {
		// Shared by the four sight tables; the three sight loaders in hu.jalbenex.bringapont.data
		// map every column here except id and tourism_object_id.
		return new Table(name,
			new Column("id", INT | KEY),
			new Column("tourism_object_id", INT),
			new Column("Phone1", TEXT),
			new Column("Open", TEXT),
			new Column("Admission", TEXT),
			new Column("Description", TEXT),
			new Column("Visitability", TEXT));
	}
	
	/**
	 * A child table of tourism_object with an accommodation or hospitality service; id is given
	 * by SQLite.
	 */
	private static Table service(String name) {
		// Unlike sight(), this adds a Function column and has no Admission or Visitability, so the
		// sight loaders' entries do not fit these tables.
		return new Table(name,
			new Column("id", INT | KEY),
			new Column("tourism_object_id", INT),
			new Column("Phone1", TEXT),
			new Column("Open", TEXT),
			new Column("Description", TEXT),
			new Column("Function", TEXT));
	}
}
