/*
 * Holds static Tube reference data (line names, station names with their codes, and the stations
 * on each line) and stores, reads and formats status data kept in SharedPreferences files. getData
 * waits for the network and the line-status feed to be reachable and then, for widget 0, calls
 * queryTFL, which SAX-parses the feed and writes each line's status under PREFS_KEY.
 * queryTFLStations parses the station-incident feed into STATIONS_KEY, along with comma-joined
 * lists of the lines and stations affected. Departure data sits in one file per line and station,
 * named by getDeparturesfile and read back as '|'-separated train records. Both parsers keep their
 * state in shared static fields and write through the static context that queryTFL sets, so
 * queryTFL must have run first and the two parses must not overlap.
 */
package com.solravia.android.tubealertsfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DataProvider {

	/**
	 * Set by queryTFL and then used by both SAX handlers and by queryTFLStations, which has no
	 * Context parameter; it stays null until queryTFL has run once.
	 */
	public static Context context;

	private static String TAG = "Tube Alerts Free - DataProvider";
	/**
	 * Gates every Log.d call in this class.
	 */
	private static boolean debug = true;

	/**
	 * Name of the SharedPreferences file that holds the "LS_"/"DS_" line entries and the
	 * last-updated values.
	 */
	public static final String PREFS_KEY 			= "tfldata";
	/**
	 * Prefix of the per-departure file names; getDeparturesfile appends "_<line code>_<station
	 * code>".
	 */
	public static final String DEPARTURES_KEY 		= "tfldepartures";
	/**
	 * File for station statuses ("SS_"/"DS_" plus getStationAbbev) and the four affected-lines and
	 * affected-stations lists; clearStationStatus empties all of it.
	 */
	public static final String STATIONS_KEY 		= "tflstationdata";
	/**
	 * File that holds the "LINES" and "STATIONS" lists written by storeStationPrefs.
	 */
	public static final String STATION_DEPARTURES 	= "departureprefs";

	private static String TUBE_URL = "http://cloud.tfl.gov.uk/TrackerNet/LineStatus";
    private static String station_url = "http://cloud.tfl.gov.uk/TrackerNet/StationStatus/IncidentsOnly";

	/**
	 * Reset by queryTFL and raised once per stored LineStatus element; storePrefLastUpdated saves
	 * it as LINE_COUNT.
	 */
	private static int LineCount = 0;
	/**
	 * Count of active station incidents seen by the latest queryTFLStations run, returned as its
	 * result.
	 */
	private static int StationCount = 0;

	/**
	 * Attributes of the element being parsed; once a parse ends they still hold the values of the
	 * last line in the feed.
	 */
	public static String Line = "";
	public static String LineStatus = "";
	public static String LineStatusDetail = "";
	
	private static String StationStatusDetail = "";
	private static String StationStatus = "";
	private static String StationName = "";

	/**
	 * Shared by both parsers: set from a Status element's IsActive attribute, and read only by the
	 * station handler to decide whether to store a station.
	 */
	private static String isActive = "";

	/**
	 * Accumulators for queryTFLStations, each item followed by a comma; they are emptied at the
	 * start of every run and trimmed of the final comma before being stored.
	 */
	private static String LinesWithClosures = "";
	private static String LinesWithIncidents = "";
	private static String StationsWithClosures = "";
	private static String StationsWithIncidents = "";

	private static final boolean testdataflag = false;

	/**
	 * Order matters: entry i names row i of LineStationArray, which getLinesForStation and
	 * getStationsForLinePrefs index with getPos results. The names use "and", and callers' " & "
	 * is rewritten to match.
	 */
	public static String[] LineNames = new String[] {
	        "Bakerloo",
	        "Central",
	        "Circle",
	        "District",
	        "Hammersmith and City",
	        "Jubilee",
	        "Metropolitan",
	        "Northern",
	        "Piccadilly",
	        "Victoria",
	        "Waterloo and City" };


	/**
	 * Parallel to StationCodes: getCodeForStation and getStationForCode pair the two arrays by
	 * index, so both must keep the same length and order.
	 */
	public static String[] StationNames = new String[]{
		"Acton Town",
		"Aldgate",
		"Aldgate East",
		"Alperton",
		"Amersham",
		"Angel",
		"Archway",
		"Arnos Grove",
		"Arsenal",
		"Baker Street",
		"Balham",
		"Bank",
		"Barbican",
		"Barking",
		"Barkingside",
		"Barons Court",
		"Becontree",
		"Belsize Park",
		"Bermondsey",
		"Bethnal Green",
		"Blackfriars",
		"Blackhorse Road",
		"Bond Street",
		"Borough",
		"Boston Manor",
		"Bounds Green",
		"Bow Road",
		"Brent Cross",
		"Brixton",
		"Bromley-by-Bow",
		"Buckhurst Hill",
		"Burnt Oak",
		"Caledonian Road",
		"Camden Town",
		"Canada Water",
		"Canary Wharf",
		"Canning Town",
		"Cannon Street",
		"Canons Park",
		"Chalfont and Latimer",
		"Chalk Farm",
		"Chancery Lane",
		"Charing Cross",
		"Chigwell",
		"Chiswick Park",
		"Chorleywood",
		"Clapham Common",
		"Clapham North",
		"Clapham South",
		"Cockfosters",
		"Colindale",
		"Colliers Wood",
		"Covent Garden",
		"Croxley",
		"Dagenham East",
		"Dagenham Heathway",
		"Debden",
		"Dollis Hill",
		"Ealing Broadway",
		"Ealing Common",
		"Earl's Court",
		"East Acton",
		"East Finchley",
		"East Ham",
		"East Putney",
		"Eastcote",
		"Edgware",
		"Edgware Road (Bakerloo)",
		"Elephant and Castle",
		"Elm Park",
		"Embankment",
		"Epping",
		"Euston",
		"Euston Square",
		"Fairlop",
		"Farringdon",
		"Finchley Central",
		"Finchley Road",
		"Finsbury Park",
		"Fulham Broadway",
		"Gants Hill",
		"Gloucester Road",
		"Golders Green",
		"Goodge Street",
		"Grange Hill",
		"Great Portland Street",
		"Green Park",
		"Greenford",
		"Gunnersbury",
		"Hainault",
		"Hammersmith",
		"Hampstead",
		"Hanger Lane",
		"Harlesden",
		"Harrow and Wealdstone",
		"Harrow on the Hill",
		"Hatton Cross",
		"Heathrow Terminal 4",
		"Heathrow Terminal 5",
		"Heathrow Terminals 123",
		"Hendon Central",
		"High Barnet",
		"High Street Kensington",
		"Highbury and Islington",
		"Highgate",
		"Hillingdon",
		"Holborn",
		"Holland Park",
		"Holloway Road",
		"Hornchurch",
		"Hounslow Central",
		"Hounslow East",
		"Hounslow West",
		"Hyde Park Corner",
		"Ickenham",
		"Kennington",
		"Kensal Green",
		"Kensington (Olympia)",
		"Kentish Town",
		"Kenton",
		"Kew Gardens",
		"Kilburn",
		"Kilburn Park",
		"King's Cross St. Pancras",
		"Kingsbury",
		"Knightsbridge",
		"Lambeth North",
		"Lancaster Gate",
		"Leicester Square",
		"Leyton",
		"Leytonstone",
		"Liverpool Street",
		"London Bridge",
		"Loughton",
		"Maida Vale",
		"Manor House",
		"Mansion House",
		"Marble Arch",
		"Marylebone",
		"Mile End",
		"Mill Hill East",
		"Monument",
		"Moor Park",
		"Moorgate",
		"Morden",
		"Mornington Crescent",
		"Neasden",
		"Newbury Park",
		"North Acton",
		"North Ealing",
		"North Greenwich",
		"North Harrow",
		"North Wembley",
		"Northfields",
		"Northolt",
		"Northwick Park",
		"Northwood",
		"Northwood Hills",
		"Notting Hill Gate",
		"Oakwood",
		"Old Street",
		"Olympia",
		"Osterley",
		"Oval",
		"Oxford Circus",
		"Paddington",
		"Park Royal",
		"Parsons Green",
		"Perivale",
		"Piccadilly Circus",
		"Pimlico",
		"Pinner",
		"Plaistow",
		"Putney Bridge",
		"Queen's Park",
		"Queensbury",
		"Queensway",
		"Ravenscourt Park",
		"Rayners Lane",
		"Redbridge",
		"Regent's Park",
		"Richmond",
		"Rickmansworth",
		"Roding Valley",
		"Ruislip",
		"Ruislip Gardens",
		"Ruislip Manor",
		"Russell Square",
		"Seven Sisters",
		"Shepherd's Bush (Cen)",
		"Sloane Square",
		"Snaresbrook",
		"South Ealing",
		"South Harrow",
		"South Kensington",
		"South Kenton",
		"South Ruislip",
		"South Wimbledon",
		"South Woodford",
		"Southfields",
		"Southgate",
		"Southwark",
		"St John's Wood",
		"St Paul's",
		"St. James's Park",
		"Stamford Brook",
		"Stanmore",
		"Stepney Green",
		"Stockwell",
		"Stonebridge Park",
		"Stratford",
		"Sudbury Hill",
		"Sudbury Town",
		"Swiss Cottage",
		"Temple",
		"Theydon Bois",
		"Tooting Bec",
		"Tooting Broadway",
		"Tottenham Court Road",
		"Tottenham Hale",
		"Totteridge and Whetstone",
		"Tower Hill",
		"Tufnell Park",
		"Turnham Green",
		"Turnpike Lane",
		"Upminster",
		"Upminster Bridge",
		"Upney",
		"Upton Park",
		"Uxbridge",
		"Vauxhall",
		"Victoria",
		"Walthamstow Central",
		"Wanstead",
		"Warren Street",
		"Warwick Avenue",
		"Waterloo",
		"Watford",
		"Wembley Central",
		"Wembley Park",
		"West Acton",
		"West Brompton",
		"West Finchley",
		"West Ham",
		"West Hampstead",
		"West Harrow",
		"West Kensington",
		"West Ruislip",
		"Westminster",
		"White City",
		"Whitechapel",
		"Willesden Green",
		"Willesden Junction",
		"Wimbledon",
		"Wimbledon Park",
		"Wood Green",
		"Woodford",
		"Woodside Park"
		};
	
	/**
	 * Three-letter codes, each at the same index as its name in StationNames; getDeparturesfile
	 * treats any three-character station argument as one of these codes.
	 */
	public static String[] StationCodes = new String[]{
		"ACT",
		"ALD",
		"ALE",
		"ALP",
		"AME",
		"ANG",
		"ARC",
		"AGR",
		"ARL",
		"BST",
		"BAL",
		"BNK",
		"BAR",
		"BKG",
		"BDE",
		"BCT",
		"BEC",
		"BPK",
		"BER",
		"BNG",
		"BLF",
		"BHR",
		"BDS",
		"BOR",
		"BOS",
		"BGR",
		"BWR",
		"BTX",
		"BRX",
		"BBB",
		"BHL",
		"BUR",
		"CRD",
		"CTN",
		"CWR",
		"CWF",
		"CNT",
		"CST",
		"CPK",
		"CLF",
		"CHF",
		"CYL",
		"CHX",
		"CHG",
		"CHP",
		"CWD",
		"CPC",
		"CPN",
		"CPS",
		"CFS",
		"COL",
		"CLW",
		"COV",
		"CRX",
		"DGE",
		"DGH",
		"DEB",
		"DHL",
		"EBY",
		"ECM",
		"ECT",
		"EAC",
		"EFY",
		"EHM",
		"EPY",
		"ETE",
		"EDG",
		"ERB",
		"ELE",
		"EPK",
		"EMB",
		"EPP",
		"EUS",
		"ESQ",
		"FLP",
		"FAR",
		"FYC",
		"FRD",
		"FPK",
		"FBY",
		"GHL",
		"GRD",
		"GGR",
		"GST",
		"GRH",
		"GPS",
		"GPK",
		"GFD",
		"GUN",
		"HAI",
		"HMD",
		"HMP",
		"HLN",
		"HSD",
		"HAW",
		"HOH",
		"HTX",
		"HTF",
		"HRV",
		"HRC",
		"HND",
		"HBT",
		"HST",
		"HBY",
		"HIG",
		"HDN",
		"HOL",
		"HPK",
		"HRD",
		"HCH",
		"HNC",
		"HNE",
		"HNW",
		"HPC",
		"ICK",
		"KEN",
		"KGN",
		"OLY",
		"KTN",
		"KNT",
		"KEW",
		"KIL",
		"KPK",
		"KXX",
		"KBY",
		"KNB",
		"LAM",
		"LAN",
		"LSQ",
		"LEY",
		"LYS",
		"LST",
		"LON",
		"LTN",
		"MDV",
		"MNR",
		"MAN",
		"MAR",
		"MYB",
		"MLE",
		"MHE",
		"MON",
		"MPK",
		"MGT",
		"MOR",
		"MCR",
		"NEA",
		"NEP",
		"NAC",
		"NEL",
		"NGW",
		"NHR",
		"NWM",
		"NFD",
		"NHT",
		"NWP",
		"NWD",
		"NWH",
		"NHG",
		"OAK",
		"OLD",
		"OLY",
		"OST",
		"OVL",
		"OXC",
		"PAD",
		"PRY",
		"PGR",
		"PER",
		"PIC",
		"PIM",
		"PIN",
		"PLW",
		"PUT",
		"QPK",
		"QBY",
		"QWY",
		"RCP",
		"RLN",
		"RED",
		"RPK",
		"RMD",
		"RKY",
		"ROD",
		"RUI",
		"RUG",
		"RUM",
		"RSQ",
		"SVS",
		"SBC",
		"SSQ",
		"SNB",
		"SEL",
		"SHR",
		"SKN",
		"SKT",
		"SRP",
		"SWM",
		"SWF",
		"SFS",
		"SGT",
		"SWK",
		"SJW",
		"STP",
		"SJP",
		"STB",
		"STA",
		"STG",
		"STK",
		"SPK",
		"SFD",
		"SHL",
		"STN",
		"SWC",
		"TEM",
		"THB",
		"TBE",
		"TBY",
		"TCR",
		"TTH",
		"TOT",
		"THL",
		"TPK",
		"TGR",
		"TPL",
		"UPM",
		"UPB",
		"UPY",
		"UPK",
		"UXB",
		"VUX",
		"VIC",
		"WAL",
		"WAN",
		"WST",
		"WAR",
		"WLO",
		"WAT",
		"WEM",
		"WPK",
		"WAC",
		"WBT",
		"WFY",
		"WHM",
		"WHD",
		"WHR",
		"WKN",
		"WRP",
		"WMS",
		"WCT",
		"WCL",
		"WLG",
		"WJN",
		"WDN",
		"WMP",
		"WGN",
		"WFD",
		"WSP"};	
	
	/**
	 * One row per entry of LineNames, in the same order, listing that line's stations.
	 * getLinesForStation and getStationClosuresForLine compare these names case-insensitively with
	 * feed station names, so spelling must match the feed.
	 */
	public static String[][] LineStationArray = {
		{"Baker Street",
		"Charing Cross",
		"Edgware Road (Bak)",
		"Elephant & Castle",
		"Embankment",
		"Harlesden",
		"Harrow & Wealdstone",
		"Kensal Green",
		"Kenton",
		"Kilburn Park",
		"Lambeth North",
		"Maida Vale",
		"Marylebone",
		"North Wembley",
		"Oxford Circus",
		"Paddington",
		"Piccadilly Circus",
		"Queen's Park",
		"Regent's Park",
		"South Kenton",
		"Stonebridge Park",
		"Warwick Avenue",
		"Waterloo",
		"Wembley Central",
		"Willesden Junction"},

		{"Bank",
		"Barkingside",
		"Bethnal Green",
		"Bond Street",
		"Buckhurst Hill",
		"Chancery Lane",
		"Chigwell",
		"Debden",
		"Ealing Broadway",
		"East Acton",
		"Epping",
		"Fairlop",
		"Gants Hill",
		"Grange Hill",
		"Greenford",
		"Hainault",
		"Hanger Lane",
		"Holborn",
		"Holland Park",
		"Lancaster Gate",
		"Leyton",
		"Leytonstone",
		"Liverpool Street",
		"Loughton",
		"Marble Arch",
		"Mile End",
		"Newbury Park",
		"North Acton",
		"Northolt",
		"Notting Hill Gate",
		"Oxford Circus",
		"Perivale",
		"Queensway",
		"Redbridge",
		"Roding Valley",
		"Ruislip Gardens",
		"Shepherd's Bush (Cen)",
		"Snaresbrook",
		"South Ruislip",
		"South Woodford",
		"St. Paul's",
		"Stratford",
		"Theydon Bois",
		"Tottenham Court Road",
		"Wanstead",
		"West Acton",
		"West Ruislip",
		"White City",
		"Woodford"},

		{"Aldgate",
		"Baker Street",
		"Barbican",
		"Bayswater",
		"Blackfriars",
		"Cannon Street",
		"Edgware Road (Cir)",
		"Embankment",
		"Euston Square",
		"Farringdon",
		"Gloucester Road",
		"Goldhawk Road",
		"Great Portland Street",
		"Hammersmith (H&C)",
		"High Street Kensington",
		"King's Cross St. Pancras",
		"Ladbroke Grove",
		"Latimer Road",
		"Liverpool Street",
		"Mansion House",
		"Monument",
		"Moorgate",
		"Notting Hill Gate",
		"Paddington",
		"Royal Oak",
		"Shepherds Bush Market",
		"Sloane Square",
		"South Kensington",
		"St. James's Park",
		"Temple",
		"Tower Hill",
		"Victoria",
		"Westbourne Park",
		"Westminster",
		"Wood Lane"},

		{"Acton Town",
		"Aldgate East",
		"Barking",
		"Barons Court",
		"Bayswater",
		"Becontree",
		"Blackfriars",
		"Bow Road",
		"Bromley-by-Bow",
		"Cannon Street",
		"Chiswick Park",
		"Dagenham East",
		"Dagenham Heathway",
		"Ealing Broadway",
		"Ealing Common",
		"Earl's Court",
		"East Ham",
		"East Putney",
		"Edgware Road",
		"Elm Park",
		"Embankment",
		"Fulham Broadway",
		"Gloucester Road",
		"Gunnersbury",
		"Hammersmith (Dis)",
		"High Street Kensington",
		"Hornchurch",
		"Kensington (Olympia)",
		"Kew Gardens",
		"Mansion House",
		"Mile End",
		"Monument",
		"Notting Hill Gate",
		"Paddington",
		"Parsons Green",
		"Plaistow",
		"Putney Bridge",
		"Ravenscourt Park",
		"Richmond",
		"Sloane Square",
		"South Kensington",
		"Southfields",
		"St. James's Park",
		"Stamford Brook",
		"Stepney Green",
		"Temple",
		"Tower Hill",
		"Turnham Green",
		"Upminster",
		"Upminster Bridge",
		"Upney",
		"Upton Park",
		"Victoria",
		"West Brompton",
		"West Ham",
		"West Kensington",
		"Westminster",
		"Whitechapel",
		"Wimbledon",
		"Wimbledon Park"},

		{"Aldgate East",
		"Baker Street",
		"Barbican",
		"Barking",
		"Bow Road",
		"Bromley-by-Bow",
		"East Ham",
		"Edgware Road",
		"Euston Square",
		"Farringdon",
		"Goldhawk Road",
		"Great Portland Street",
		"Hammersmith (H&C)",
		"King's Cross St. Pancras",
		"Ladbroke Grove",
		"Latimer Road",
		"Liverpool Street",
		"Mile End",
		"Moorgate",
		"Paddington",
		"Plaistow",
		"Royal Oak",
		"Shepherds Bush Market",
		"Stepney Green",
		"Upton Park",
		"West Ham",
		"Westbourne Park",
		"Whitechapel",
		"Wood Lane"},

		{"Baker Street",
		"Bermondsey",
		"Bond Street",
		"Canada Water",
		"Canary Wharf",
		"Canning Town",
		"Canons Park",
		"Dollis Hill",
		"Finchley Road",
		"Green Park",
		"Kilburn",
		"Kingsbury",
		"London Bridge",
		"Neasden",
		"North Greenwich",
		"Queensbury",
		"Southwark",
		"St. John's Wood",
		"Stanmore",
		"Stratford",
		"Swiss Cottage",
		"Waterloo",
		"Wembley Park",
		"West Ham",
		"West Hampstead",
		"Westminster",
		"Willesden Green"},

		{"Aldgate",
		"Amersham",
		"Baker Street",
		"Barbican",
		"Chalfont & Latimer",
		"Chesham",
		"Chorleywood",
		"Croxley",
		"Eastcote",
		"Euston Square",
		"Farringdon",
		"Finchley Road",
		"Great Portland Street",
		"Harrow-on-the-Hill",
		"Hillingdon",
		"Ickenham",
		"King's Cross St. Pancras",
		"Liverpool Street",
		"Moor Park",
		"Moorgate",
		"North Harrow",
		"Northwick Park",
		"Northwood",
		"Northwood Hills",
		"Pinner",
		"Preston Road",
		"Rayners Lane",
		"Rickmansworth",
		"Ruislip",
		"Ruislip Manor",
		"Uxbridge",
		"Watford",
		"Wembley Park",
		"West Harrow"},

		{"Angel",
		"Archway",
		"Balham",
		"Bank",
		"Belsize Park",
		"Borough",
		"Brent Cross",
		"Burnt Oak",
		"Camden Town",
		"Chalk Farm",
		"Charing Cross",
		"Clapham Common",
		"Clapham North",
		"Clapham South",
		"Colindale",
		"Colliers Wood",
		"East Finchley",
		"Edgware",
		"Elephant and Castle",
		"Embankment",
		"Euston",
		"Finchley Central",
		"Golders Green",
		"Goodge Street",
		"Hampstead",
		"Hendon Central",
		"High Barnet",
		"Highgate",
		"Kennington",
		"Kentish Town",
		"King's Cross St. Pancras",
		"Leicester Square",
		"London Bridge",
		"Mill Hill East",
		"Moorgate",
		"Morden",
		"Mornington Crescent",
		"Old Street",
		"Oval",
		"South Wimbledon",
		"Stockwell",
		"Tooting Bec",
		"Tooting Broadway",
		"Tottenham Court Road",
		"Totteridge & Whetstone",
		"Tufnell Park",
		"Warren Street",
		"Waterloo",
		"West Finchley",
		"Woodside Park"},

		{"Acton Town",
		"Alperton",
		"Arnos Grove",
		"Arsenal",
		"Barons Court",
		"Boston Manor",
		"Bounds Green",
		"Caledonian Road",
		"Cockfosters",
		"Covent Garden",
		"Ealing Common",
		"Earl's Court",
		"Eastcote",
		"Finsbury Park",
		"Gloucester Road",
		"Green Park",
		"Hammersmith (Dis)",
		"Hatton Cross",
		"Heathrow Terminal 4",
		"Heathrow Terminal 5",
		"Heathrow Terminals 123",
		"Hillingdon",
		"Holborn",
		"Holloway Road",
		"Hounslow Central",
		"Hounslow East",
		"Hounslow West",
		"Hyde Park Corner",
		"Ickenham",
		"King's Cross St. Pancras",
		"Knightsbridge",
		"Leicester Square",
		"Manor House",
		"North Ealing",
		"Northfields",
		"Oakwood",
		"Osterley",
		"Park Royal",
		"Piccadilly Circus",
		"Rayners Lane",
		"Ruislip",
		"Ruislip Manor",
		"Russell Square",
		"South Ealing",
		"South Harrow",
		"South Kensington",
		"Southgate",
		"Sudbury Hill",
		"Sudbury Town",
		"Turnham Green",
		"Turnpike Lane",
		"Uxbridge",
		"Wood Green"},

		{"Blackhorse Road",
		"Brixton",
		"Euston",
		"Finsbury Park",
		"Green Park",
		"Highbury & Islington",
		"King's Cross St. Pancras",
		"Oxford Circus",
		"Pimlico",
		"Seven Sisters",
		"Stockwell",
		"Tottenham Hale",
		"Vauxhall",
		"Victoria",
		"Walthamstow Central",
		"Warren Street"},

		{"Waterloo",
		"Bank"}
		};

	/**
	 * Reads the "LS_" entry that storeLineStatus wrote, after turning " & " into " and " so
	 * "Hammersmith & City" finds "LS_Hammersmith and City"; returns "" when nothing is stored.
	 */
	public static String getLineStatus(Context ctxt, String line) {
		String FoundStatus = "";
		SharedPreferences prefs = ctxt.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);

		if (prefs != null) {
			FoundStatus = prefs.getString("LS_" + line.replace(" & ", " and "), "");
		}
		return FoundStatus;
	}

	/**
	 * Same lookup as getLineStatus but for the "DS_" detail text; "" when absent.
	 */
	public static String getLineStatusDetail(Context ctxt, String line) {
		String FoundStatus = "";
		SharedPreferences prefs = ctxt.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);

		if (prefs != null) {
			FoundStatus = prefs.getString("DS_" + line.replace(" & ", " and "), "");
		}
		return FoundStatus;
	}

	/**
	 * Linear, case-insensitive search that returns the first matching index, or -1 when no entry
	 * matches (including for an empty array).
	 */
	public static int getPos(String[] lines, String line) {
		int pos = -1;
		
		for(int x = 0; x < lines.length; x++) {
			if (lines[x].equalsIgnoreCase(line)) {
				pos = x;
				break;
			}
		}
		return pos;
	}
	
	/**
	 * Builds the sorted set of stations on every line listed in the default "tube_lines"
	 * preference, which is read as a comma-separated list of line names.
	 */
	public static CharSequence[] getStationsForLinePrefs(Context ctxt) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctxt);
		String LineList = sharedPref.getString("tube_lines", "");
		String StationList = "";
		CharSequence[] none = new CharSequence[] {"None"};
		CharSequence[] Stations = LineStationArray[1];		

		if (LineList != null) {
			// split never returns an empty array, so the loop below runs at least once and always
			// replaces the initial Stations value. An empty preference therefore yields a single
			// "" entry.
			String[] Lines = LineList.split(",");
	
			for (int x = 0; x < Lines.length; x ++) {
				int pos =  getPos(LineNames, Lines[x].replace(" & ", " and "));
				if (pos >= 0) {
					for (int y = 0; y < LineStationArray[pos].length; y++) {
						// Wrapping both sides in commas keeps the match to whole names. For
						// example, with StationList "Bank,Baker Street,", the check looks for
						// ",Bank," inside ",Bank,Baker Street," and finds it, so Bank is not added
						// twice.
						if (!("," + StationList).contains("," + LineStationArray[pos][y] + ",")) {
							StationList = StationList + LineStationArray[pos][y] + ",";
						}
					}
				}
				// Re-split after each line; split drops the trailing empty item left by the final
				// comma.
				Stations = StationList.split(",");
			}
		} else {
			Stations = none;
		}
		// Sorts in place and returns the same array, so callers get alphabetical order.
		Arrays.sort(Stations);
		return Stations ;
	}

	/**
	 * Returns a comma-joined list of the stored affected stations that lie on one line: option 0
	 * reads the incident lists, any other value the closure lists. lineid must be the row of
	 * LineStationArray for that line.
	 */
	public static String getStationClosuresForLine(Context ctxt, String line, int lineid, int option) {
		String FoundStations = "";
		SharedPreferences prefs = ctxt.getSharedPreferences(DataProvider.STATIONS_KEY, Context.MODE_PRIVATE);

		if (prefs != null) {
			String linelist = null;
			String stationlist = null;

			if (option == 0) {
				linelist = prefs.getString("LINES_AFFECTED_INCIDENTS", null);
				stationlist = prefs.getString("STATIONS_AFFECTED_INCIDENTS", null);
			} else {
				linelist = prefs.getString("LINES_AFFECTED_CLOSURES", null);
				stationlist = prefs.getString("STATIONS_AFFECTED_CLOSURES", null);
			}

			// Nothing is returned unless both lists exist; after clearStationStatus, a list is
			// only written when it is non-empty.
			if (linelist != null && stationlist != null) {
				String[] Lines = linelist.split(",");
				String[] Stations = stationlist.split(",");

				for (int x = 0; x < Lines.length; x ++) {
					// The station list is scanned only when the line appears in the affected-lines
					// list. Each stored station that also appears in row lineid is appended once
					// per match of the line.
					if (Lines[x].equalsIgnoreCase(line))  {
						for (int s = 0; s < Stations.length; s++) {
							for (int y = 0; y < LineStationArray[lineid].length; y++) {
								if (LineStationArray[lineid][y].equalsIgnoreCase(Stations[s])) {
									FoundStations = FoundStations + Stations[s] + ",";
									break;
								}
							}
						}
					}
				}
			}
		}
		// Drops the trailing comma; for example "Bank,Monument," becomes "Bank,Monument", and an
		// empty result stays "".
		FoundStations = (FoundStations.equals("") ? "" : FoundStations.substring(0, FoundStations.length() - 1));
		return FoundStations;
	}

	/**
	 * Lists every line whose LineStationArray row contains the station, case-insensitively. For
	 * example, "Baker Street" gives "Bakerloo,Circle,Hammersmith and City,Jubilee,Metropolitan".
	 * An unknown name gives "".
	 */
	public static String getLinesForStation(String station) {
		String lines = "";

		for (int x = 0; x < LineNames.length; x++ ) {
			for (int y = 0; y < LineStationArray[x].length; y++) {
				if (LineStationArray[x][y].equalsIgnoreCase(station)) {
					lines = lines + LineNames[x] + ",";
					// Stops scanning this row after the first hit, so each line is named at most
					// once.
					break;
				}
			}
		}
		lines = (lines.equals("") ? "" : lines.substring(0, lines.length() - 1));
		return lines;
	}

	/**
	 * Looks up the detail text stored by storeStationStatus, using the same getStationAbbev key
	 * form; "" when absent.
	 */
	public static String getStationStatusDetail(Context ctxt, String station) {
		String FoundStatus = "";
		SharedPreferences prefs = ctxt.getSharedPreferences(STATIONS_KEY, Context.MODE_PRIVATE);

		if (prefs != null) {
			FoundStatus = prefs.getString("DS_" + getStationAbbev(station), "");
		}
		return FoundStatus;
	}

	/**
	 * Looks up the status stored under "SS_" plus the station's key form; "" when absent.
	 */
	public static String getStationStatus(Context ctxt, String station) {
		String FoundStatus = "";
		SharedPreferences prefs = ctxt.getSharedPreferences(STATIONS_KEY, Context.MODE_PRIVATE);

		if (prefs != null) {
			FoundStatus = prefs.getString("SS_" + getStationAbbev(station), "");
		}
		return FoundStatus;
	}

	/**
	 * Returns the comma-joined line list stored by storeLinesAffectedByClosures, or "" when none
	 * was stored in the latest station refresh.
	 */
	public static String getLinesWithStationClosures(Context ctxt) {
		String FoundStatus = "";
		SharedPreferences prefs = ctxt.getSharedPreferences(STATIONS_KEY, Context.MODE_PRIVATE);

		if (prefs != null) {
			FoundStatus = prefs.getString("LINES_AFFECTED_CLOSURES", "");
		}
		return FoundStatus;
	}

	/**
	 * Returns the comma-joined line list stored by storeLinesAffectedByIncidents, or "" when none
	 * was stored.
	 */
	public static String getLinesWithStationIncidents(Context ctxt) {
		String FoundStatus = "";
		SharedPreferences prefs = ctxt.getSharedPreferences(STATIONS_KEY, Context.MODE_PRIVATE);

		if (prefs != null) {
			FoundStatus = prefs.getString("LINES_AFFECTED_INCIDENTS", "");
		}
		return FoundStatus;
	}
	
	/**
	 * Writes the status to "LS_"+line and the detail to "DS_"+line in PREFS_KEY, using the line
	 * name exactly as the feed gave it. commit writes synchronously before returning.
	 */
	public static void storeLineStatus(Context ctxt, String line, String status, String statusdetail, String isActive) {
		SharedPreferences prefs = (ctxt.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE));

		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				String key = "LS_" + line;
				ed.putString(key, status);
				key = "DS_" + line;
				ed.putString(key, statusdetail);
				ed.commit();
			}
		}
	}

	/**
	 * Turns a station name into the suffix of its preference keys by replacing spaces with
	 * underscores and removing apostrophes; for example "Earl's Court" becomes "Earls_Court".
	 */
	public static String getStationAbbev(String station) {
		return (station).replace(" ", "_").replace("'", "");
	}

	/**
	 * Empties one departures file, but only if it already holds a LAST_UPDATED entry. Any
	 * exception is printed and swallowed.
	 */
	public static void clearDepartures(Context ctxt, String line, String station) {
		String file = getDeparturesfile(line, station);
		SharedPreferences prefs = null;
		try {
			prefs = ctxt.getSharedPreferences(file, Context.MODE_PRIVATE);
			if (prefs != null) {
				String lastupdated = prefs.getString("LAST_UPDATED", null);
				if (lastupdated != null) {
					SharedPreferences.Editor ed = prefs.edit();
					if (ed != null) {
						ed.clear();
						ed.commit();
					}
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes every key in STATIONS_KEY, including the four affected lists, so that entries from
	 * earlier runs are not left behind.
	 */
	public static void clearStationStatus(Context ctxt) {
		SharedPreferences prefs = null;
		prefs = ctxt.getSharedPreferences(DataProvider.STATIONS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			ed.clear();
			ed.commit();
		}
	}

	/**
	 * Stores the status and detail under "SS_" and "DS_" keys in STATIONS_KEY; the readers must
	 * build the same getStationAbbev form to find them.
	 */
	public static void storeStationStatus(Context ctxt, String station, String status, String statusdetail) {
		SharedPreferences prefs = (ctxt.getSharedPreferences(STATIONS_KEY, Context.MODE_PRIVATE));

		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				String key = "SS_" + getStationAbbev(station);
				ed.putString(key, status);
				key = "DS_" + getStationAbbev(station);
				ed.putString(key, statusdetail);
				ed.commit();
			}
		}
	}

	/**
	 * Stores the comma-joined list of lines with closed stations, which getStationClosuresForLine
	 * (option 1) and getLinesWithStationClosures read.
	 */
	public static void storeLinesAffectedByClosures(Context ctxt, String lines) {
		SharedPreferences prefs = (ctxt.getSharedPreferences(STATIONS_KEY, Context.MODE_PRIVATE));

		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				String key = "LINES_AFFECTED_CLOSURES";
				ed.putString(key, lines);
				ed.commit();
			}
		}
	}

	/**
	 * Stores the comma-joined list of lines with any active station incident, which is read with
	 * option 0.
	 */
	public static void storeLinesAffectedByIncidents(Context ctxt, String lines) {
		SharedPreferences prefs = (ctxt.getSharedPreferences(STATIONS_KEY, Context.MODE_PRIVATE));

		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				String key = "LINES_AFFECTED_INCIDENTS";
				ed.putString(key, lines);
				ed.commit();
			}
		}
	}

	/**
	 * Stores the comma-joined list of closed station names, which is paired with
	 * LINES_AFFECTED_CLOSURES.
	 */
	public static void storeStationsAffectedByClosures(Context ctxt, String stations) {
		SharedPreferences prefs = (ctxt.getSharedPreferences(STATIONS_KEY, Context.MODE_PRIVATE));

		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				String key = "STATIONS_AFFECTED_CLOSURES";
				ed.putString(key, stations);
				ed.commit();
			}
		}
	}

	/**
	 * Stores the comma-joined list of stations with any active incident, which is paired with
	 * LINES_AFFECTED_INCIDENTS.
	 */
	public static void storeStationsAffectedByIncidents(Context ctxt, String stations) {
		SharedPreferences prefs = (ctxt.getSharedPreferences(STATIONS_KEY, Context.MODE_PRIVATE));

		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				String key = "STATIONS_AFFECTED_INCIDENTS";
				ed.putString(key, stations);
				ed.commit();
			}
		}
	}

	/**
	 * Records the time of a successful line refresh three ways: as time and date text in the
	 * device's locale format and as epoch milliseconds. It also saves LineCount from the parse
	 * that just finished.
	 */
	public static void storePrefLastUpdated(Context ctxt) {
		Calendar calendar = Calendar.getInstance();
		long lastupdated = calendar.getTimeInMillis();
		String lastupdatedstr = DateFormat.getTimeFormat(ctxt).format(calendar.getTime());
		String lastupdateddate = DateFormat.getDateFormat(ctxt).format(calendar.getTime());
		SharedPreferences prefs = (ctxt.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE));

		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("LAST_UPDATED_STR", lastupdatedstr);
				ed.putString("LAST_UPDATED_DATE", lastupdateddate);
				ed.putLong("LAST_UPDATED", lastupdated);
				ed.putInt("LINE_COUNT", LineCount);
				ed.commit();
			}
		}
	}

	// Single-character lines and three-character stations are treated as codes already.
	private static String getDeparturesfile(String line, String station) {

		String linec = line;
		String stationc = station;

		// For example, ("Victoria", "Oxford Circus") becomes "V" and "OXC", giving
		// "tfldepartures_V_OXC".
		if (line.length() != 1) {
			linec = getCodeForLine(line);
		} 

		if (station.length() != 3) {
			stationc = getCodeForStation(station);
		} 

		return DEPARTURES_KEY + "_" + linec + "_" + stationc;
	}

	/**
	 * Uses the line's first letter, except that Circle maps to "H", so Circle and Hammersmith and
	 * City get the same code. An empty name gives "".
	 */
	public static String getCodeForLine(String line) {
		String code = "";

		if (line.equals("Circle")) {
			code = "H";
		} else if (!line.equals("")) {
			code = line.substring(0, 1);
		}

		return code;
	}

	/**
	 * Maps a station name to its three-letter code through the index it shares with StationNames;
	 * a name that is not found gives "".
	 */
	public static String getCodeForStation(String station) {
		String code = "";
		int pos = Utils.getPos(StationNames, station);
		if (pos > -1) {
			code = StationCodes[pos];
		} 

		return code;
	}

	/**
	 * Reverse of getCodeForStation; the result is read at the index found for code, so code must
	 * be one of StationCodes.
	 */
	public static String getStationForCode(String code) {
		int pos = Utils.getPos(StationCodes, code);
		return StationNames[pos];
	}
	
	/**
	 * Saves the departure-monitoring selections as two strings in STATION_DEPARTURES, which
	 * getDeptStationPrefs and getDeptLinePrefs split on commas.
	 */
	public static void storeStationPrefs(Context ctxt, String stations, String lines) {
		SharedPreferences prefs = ctxt.getSharedPreferences(STATION_DEPARTURES, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("LINES", lines);
				ed.putString("STATIONS", stations);
				ed.commit();
			}
		}		
	}
	
	/**
	 * Returns the monitored stations, preferring the STATION_DEPARTURES copy and falling back to
	 * the default "stations" preference. "None" from both means nothing is selected, and the
	 * method returns null.
	 */
	public static String[] getDeptStationPrefs(Context ctxt) {
		String monitored_stations = "";
		SharedPreferences prefs = ctxt.getSharedPreferences(STATION_DEPARTURES, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			monitored_stations = prefs.getString("STATIONS", "None");
		}
		
		if (monitored_stations.equals("None")) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
			monitored_stations = sharedPrefs.getString("stations", "None");			
		} 

		return (!monitored_stations.equals("None") ? monitored_stations.split(",") : null);
	}

	/**
	 * Same fallback for lines, with "" as the empty marker: the STATION_DEPARTURES "LINES" value
	 * is used first, then default "tube_lines". null is returned when both are empty.
	 */
	public static String[] getDeptLinePrefs(Context ctxt) {
		String monitored_lines = "";
		SharedPreferences prefs = ctxt.getSharedPreferences(STATION_DEPARTURES, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			monitored_lines = prefs.getString("LINES", "");
		}
		
		if (monitored_lines.equals("")) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
			monitored_lines = sharedPrefs.getString("tube_lines", "");			
		} 

		return (!monitored_lines.equals("") ? monitored_lines.split(",") : null);
	}

	/**
	 * Picks one field out of a '|'-separated train record by name: lcid 0, platform 1, platformnum
	 * 2, secondsto 3, timeto 4, location 5, destination 6, departtime 7, departed 8. An unknown
	 * name reads field 0, and the record must have enough fields for the index chosen.
	 */
	public static String getTrainDetail(String train, String detail) {
		String s = "";
		int pos =0;

		if (detail.equalsIgnoreCase("lcid")) {
			pos = 0;
		} else if (detail.equalsIgnoreCase("platform")) {
			pos = 1;
		} else if (detail.equalsIgnoreCase("platformnum")) {
			pos = 2;
		} else if (detail.equalsIgnoreCase("secondsto")) {
			pos = 3;
		} else if (detail.equalsIgnoreCase("timeto")) {
			pos = 4;
		} else if (detail.equalsIgnoreCase("location")) {
			pos = 5;
		} else if (detail.equalsIgnoreCase("destination")) {
			pos = 6;
		} else if (detail.equalsIgnoreCase("departtime")) {
			pos = 7;
		} else if (detail.equalsIgnoreCase("departed")) {
			pos = 8;
		}

		if (train != null) {
			String[] trainDetails = train.split("\\|");
			s = trainDetails[pos];

			// Applied to every field, not only the platform: any text containing a direction word
			// is cut down to that word, for example "Westbound - Platform 2" becomes "Westbound".
			if (s.contains("Eastbound")) {
				s = "Eastbound";
			} else if (s.contains("Westbound")) {
				s = "Westbound";
			} else if (s.contains("Northbound")) {
				s = "Northbound";
			} else if (s.contains("Southbound")) {
				s = "Southbound";
			} else if (s.contains("Inner Rail")) {
				s = "Inner Rail";
			} else if (s.contains("Outer Rail")) {
				s = "Outer Rail";
			}

			// For timeto, "-" becomes "Due" and a "m:ss" value keeps only the minutes. For example
			// "3:30" gives "3 mins" and "1:10" gives "1 min", while "0:45" falls back to field 3
			// (secondsto) plus " secs".
			if (detail.equalsIgnoreCase("timeto")) {
				if (s.trim().equals("-")) {
					s = "Due";
				}
				if (s.contains(":")) {
					s = s.substring(0, s.indexOf(":")) + " mins";
					if (s.equals("1 mins")) {
						s = "1 min";
					}		
					if (s.equals("0 mins")) {
						s = trainDetails[3] + " secs";
					}
				}
			}
		}
		return s;
	}

	/**
	 * Reads the train records T1, T2, ... from the departures file until a key is missing, and
	 * collects platform names, returning null when there is no T1. A platform is recorded only
	 * when it differs from the one before, so A, A, B, A gives A, B, A. At most 10 are collected.
	 */
	public static String[] getPlatformsForStation(Context ctxt, String line, String station) {
		String[] ss = null;
		String prevplatform = "";
		String platformlist = "";

		if (line != null && !line.equals("") && station != null && !station.equals("")) {
			String file = getDeparturesfile(line, station);
			SharedPreferences prefs = ctxt.getSharedPreferences(file, Context.MODE_PRIVATE);

			if (prefs != null) {
				int t = 1;
				int p = 0;
				String train = prefs.getString("T" + t, null);

				if (train != null && !train.equals("")) {
					while (train != null && p < 10) {
						String platform = DataProvider.getTrainDetail(train, "platform");

						if (!prevplatform.equalsIgnoreCase(platform)) {
							platformlist = platformlist + platform + "|";
							prevplatform = platform;
							p++;
						}
						t++;
						train = prefs.getString("T" + t, null);
					}
					// Platforms are built as a '|'-joined string; the final '|' is cut off before
					// splitting it back into an array.
					ss = platformlist.substring(0, platformlist.length() - 1).split("\\|");
				}
			} else {
				if (debug) Log.d(TAG, "No data fiile found.");
			}
		} else {
			if (debug) Log.d(TAG, "Empty line or station");
		}
		return ss;
	}

	/**
	 * Returns up to 5 raw train records for one platform, taken in T1, T2, ... order and skipping
	 * any record whose lcid has already been taken. Returns null when nothing matches.
	 */
	public static String[] getTrainsForPlatform(Context ctxt, String line, String station, String inplatform) {
		String trainlist = "";
		String lcidlist = "";
		String[] ss= null;
		
		if (line != null && !line.equals("") && station != null && !station.equals("") && inplatform != null && !inplatform.equals("")) {
			String file =  getDeparturesfile(line, station);

			if (file.equals("")) {
				return null;
			}

			SharedPreferences prefs = ctxt.getSharedPreferences(file, Context.MODE_PRIVATE);

			int t = 1;
			int p = 0;
			if (prefs != null) {
				String train = prefs.getString("T" + t, null);

				while (train != null && p < 5) {
					String platform = DataProvider.getTrainDetail(train, "platform");

					if (platform.equalsIgnoreCase(inplatform)) {
						String lcid = DataProvider.getTrainDetail(train, "lcid");
						// lcidlist grows as ",12,34", so adding a trailing comma and searching for
						// ",lcid," matches whole ids only: 3 does not match inside 34.
						if (!(lcidlist + ",").contains("," + lcid + ",")) { 
							// Records are joined with '^' because they already contain '|'.
							trainlist = trainlist + train + "^";
							lcidlist = lcidlist + "," + lcid;
							p++;
						} else if (debug){
							Log.d(TAG, "Duplicate lcid " + lcid);
						}
					}
					t++;
					train = prefs.getString("T" + t, null);
				} 
			} 

			if (trainlist.equals("") || trainlist == null) {
				return null;
			}
			ss = trainlist.substring(0, trainlist.length() - 1).split("\\^");
		} else {
			if (debug) Log.d(TAG, "Empty line or station");
		}
		return ss;
	}

	/**
	 * Returns the LAST_UPDATED string from the departures file for this line and station, or ""
	 * when that file has none.
	 */
	public static String getDeparturesLastUpdatedDate(Context ctxt, String line, String station) {
		String s = "";
		String file = getDeparturesfile(line, station);

		if (file.equals("")) {
			return "";
		} else {
			SharedPreferences prefs = ctxt.getSharedPreferences(file, Context.MODE_PRIVATE);
			if (prefs != null) {
				s = prefs.getString("LAST_UPDATED", "");
			}
		}
		return s;
	}

	/**
	 * Reads the same departures-file LAST_UPDATED string; "" when absent.
	 */
	public static String getDeparturesLastUpdatedTime(Context ctxt, String line, String station) {
		String s = "";
		String file = getDeparturesfile(line, station);

		if (file.equals("")) {
			return "";
		} else {
			SharedPreferences prefs = ctxt.getSharedPreferences(file, Context.MODE_PRIVATE);

			if (prefs != null) {
				s = prefs.getString("LAST_UPDATED", "");
			}
		}
		return s;
	}

	/**
	 * Builds every "line station" pairing of the default "tube_lines" and "stations" preferences.
	 * For example, "Victoria,Central" and "Bank" give "Victoria Bank" and "Central Bank". split
	 * never returns null, so the array is always built; empty preferences give one " " entry.
	 */
	public static String[] getMonitoredLinesAndStations(Context ctxt) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
		String[] lines = sharedPrefs.getString("tube_lines", "").split(",");
		String[] stations = sharedPrefs.getString("stations", "").split(",");
		String[] list = null;

		if (lines != null && stations != null) {
			list = new String[lines.length * stations.length];
			int p = 0;
			for (int i = 0; i < lines.length; i++) {
				for (int j = 0; j < stations.length; j++) {
					list[p++] = lines[i] + " " + stations[j];
				}
			}
		}
		return list;
	}

	/**
	 * Lists "line - station - platform" for every pairing of the monitored lines and stations that
	 * has stored departures. The entries are joined with commas and then split apart again, and
	 * null is returned when no pairing has any platform.
	 */
	public static String[] getMonitoredPlatforms(Context ctxt) {
		String[] ss = null;
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
		String[] lines = sharedPrefs.getString("tube_lines", "").split(",");
		String[] stations = sharedPrefs.getString("stations", "").split(",");
		String list = "";

		if (lines != null && stations != null) {
			for (int i = 0; i < lines.length; i++) {
				for (int j = 0; j < stations.length; j++) {
					String[] platforms = getPlatformsForStation(ctxt, lines[i], stations[j]);
			        if (platforms != null) {
			        	for (int p = 0; p < platforms.length; p++) {
			        		list = list + lines[i] + " - " + stations[j] + " - " + platforms[p] + ",";
			        	}
			        }
				}
			}
		}
		if (!list.equals("")) {
			ss = list.split(",");
		}
		return ss;
	}

	/**
	 * Epoch milliseconds of the last successful line refresh, or 0 when no refresh has been
	 * stored.
	 */
	public static long getLastUpdated(Context ctxt) {
		SharedPreferences prefs = (ctxt.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE));
		long lastupdated = 0;
		if (prefs != null) {
			lastupdated = prefs.getLong("LAST_UPDATED", 0);
		}
		return lastupdated;
	}

	/**
	 * Locale-formatted date of the last line refresh, or "" when none has been stored.
	 */
	public static String getLastUpdatedDate(Context ctxt) {
		SharedPreferences prefs = (ctxt.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE));
		String lastupdated = "";
		if (prefs != null) {
			lastupdated = prefs.getString("LAST_UPDATED_DATE", "");
		}
		return lastupdated;
	}

	/**
	 * Locale-formatted time of the last line refresh, or "" when none has been stored.
	 */
	public static String getLastUpdatedTime(Context ctxt) {
		SharedPreferences prefs = (ctxt.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE));
		String lastupdated = "";
		if (prefs != null) {
			lastupdated = prefs.getString("LAST_UPDATED_STR", "");
		}
		return lastupdated;
	}

	/**
	 * Returns the count from the most recent queryTFL run. This is 0 before any run and a partial
	 * count if a parse stopped partway.
	 */
	static int getNumberOfLines() {
		return LineCount;
	}

	/**
	 * Blocks the calling thread while it checks, once a second, first that the network is up and
	 * then that the line-status URL answers. Each check is tried at most MaxRetries times: 20 for
	 * scheduled updates and 5 otherwise. The feed is queried only when widget is 0, and the method
	 * returns the number of lines stored, or 0.
	 */
	public static int getData(boolean ScheduledUpdate, Context ctxt, int widget) {
		boolean TFLavailable = false;
		boolean networkavailable = false;
		int lines = 0;

		int MaxRetries;
		
		if (ScheduledUpdate) {
			MaxRetries = 20;
		} else {
			MaxRetries = 5;
		}

		int retries = MaxRetries;

		while (retries > 0) {
			networkavailable = Utils.isNetworkAvailable(ScheduledUpdate, ctxt);

			if (networkavailable == false) {
				SystemClock.sleep(1000);
				retries--;
				if (debug)  Log.d(TAG, "Network not available : retries remaining " + retries);
			} else {
				if (debug)  Log.d(TAG, "Network Available = " + networkavailable);
				break;
			}
		}

		// The website check runs only if the network check passed, and it gets its own full set of
		// retries.
		if (networkavailable) {
			retries = MaxRetries;
			while (retries > 0) {
				TFLavailable = Utils.isWebsiteAvailable(ctxt, TUBE_URL);
				
				if (TFLavailable) {
					if (debug) Log.d(TAG, "TFL Website Available = " + TFLavailable);
					break;
				} else {
					SystemClock.sleep(1000);
					retries--;
					if (debug) Log.d(TAG, "TFL Website Not available : retries remaining " + retries);
				}				
			}
		}
		if (TFLavailable) {
			if (widget == 0) {
				lines = queryTFL(ctxt);
			} 
		} else if (debug) Log.d(TAG, "Error - unable to access TFL Website");

		return lines;
	}

	/**
	 * Streams the line-status feed through a SAX handler that stores one entry per LineStatus
	 * element and returns how many it stored. On any exception it returns 0, and LAST_UPDATED is
	 * not refreshed.
	 */
	public static int queryTFL(Context ctxt) {
		int result = 0;
		// Publishes the context for the handler below and for queryTFLStations, which uses it
		// without taking its own.
		context = ctxt;
		LineCount = 0;
		
		if (debug)  Log.d(TAG, "Querying TFL Data - Line Status");

		try {
			URL url = new URL(TUBE_URL);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser saxParser = factory.newSAXParser();

			DefaultHandler handler = new DefaultHandler(){
				public void startElement(String uri, String localName, 
						String qName, Attributes atts) throws SAXException 
						{
					int length = atts.getLength();

					// The Line and Status elements are read from inside a LineStatus element, so
					// the fields filled here are complete by the time its end tag arrives.
					if (qName.equalsIgnoreCase("LINESTATUS")) {
						for (int i = 0; i < length; i++) {
							
							String attName = atts.getQName(i);
							if (attName.equalsIgnoreCase("STATUSDETAILS")) {
								LineStatusDetail = atts.getValue(i);
							}							
						}
					}

					if (qName.equalsIgnoreCase("LINE")) {
						for (int i = 0; i < length; i++) {
							String attName = atts.getQName(i);

							if (attName.equalsIgnoreCase("NAME")) {
								Line = atts.getValue(i);
							}								
						}
					}

					if (qName.equalsIgnoreCase("STATUS")) {
						for (int i = 0; i < length; i++) {
							String attName = atts.getQName(i);

							if (attName.equalsIgnoreCase("DESCRIPTION")) {
								LineStatus = atts.getValue(i);
							}
							if (attName.equalsIgnoreCase("ISACTIVE")) {
								isActive = atts.getValue(i);
							}							
						}
					}
						}
				public void endElement(String uri, String localName, String qName) throws SAXException 
				{
							if (qName.equalsIgnoreCase("LINESTATUS")) {
								// Saves the values gathered since the matching start tag. Lines
								// stored before a failure later in the stream stay stored.
								storeLineStatus(context, Line, LineStatus, LineStatusDetail, isActive);
								LineCount++;
							}
						}
				public void characters(char[] ch, int start, int length) throws SAXException {}
			};
			InputStream in = url.openStream();
			try {
				saxParser.parse(in, handler);
			} finally {
				in.close();
			}
			// Reached only after a full parse, so the stored timestamp always follows a complete
			// feed.
			storePrefLastUpdated(ctxt);		
		} catch (Exception ee) {
			System.out.println("Unable to parse URL");
			return result;
		}
		
		result = LineCount;
		
		return result;
	}

	
	/**
	 * Refreshes the station-incident data. It stores the status of every active station incident,
	 * plus lists of the affected stations and of the lines they lie on, and returns the number of
	 * incidents stored, or 0 on any exception. It writes through the static context, so queryTFL
	 * must already have run.
	 */
	public static int queryTFLStations() {
		int result = 0;
		StationCount = 0;
		StationsWithClosures = "";
		StationsWithIncidents = "";
		LinesWithClosures = "";
		LinesWithIncidents = "";
		
		if (debug)  Log.d(TAG,"Querying TFL Data - Station Status");

		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser saxParser = factory.newSAXParser();

			DefaultHandler handler = new DefaultHandler(){
				public void startElement(String uri, String localName, 
						String qName, Attributes atts) throws SAXException 
						{
					int length = atts.getLength();

					if (qName.equalsIgnoreCase("STATIONSTATUS")) {
						for (int i = 0; i < length; i++) {
							String attName = atts.getQName(i);
							if (attName.equalsIgnoreCase("STATUSDETAILS")) {
								StationStatusDetail = atts.getValue(i);
							}							
						}
					}

					if (qName.equalsIgnoreCase("STATION")) {
						for (int i = 0; i < length; i++) {
							String attName = atts.getQName(i);

							if (attName.equalsIgnoreCase("NAME")) {
								StationName = atts.getValue(i);
							}								
						}
					}

					if (qName.equalsIgnoreCase("STATUS")) {
						for (int i = 0; i < length; i++) {
							String attName = atts.getQName(i);

							if (attName.equalsIgnoreCase("DESCRIPTION")) {
								StationStatus = atts.getValue(i);
							}
							if (attName.equalsIgnoreCase("ISACTIVE")) {
								isActive = atts.getValue(i);
							}							
						}
					}
						}
				public void endElement(String uri, String localName, String qName) throws SAXException 
				{
							// Only incidents whose Status had IsActive "true" are stored. Those
							// stations are added to the incident lists, and also to the closure
							// lists when the description is "CLOSED" in any case.
							if (qName.equalsIgnoreCase("STATIONSTATUS") && isActive.equalsIgnoreCase("true")) {
								storeStationStatus(context, StationName, StationStatus, StationStatusDetail);
								// For a station missing from LineStationArray this yields [""],
								// and since contains("") is always true, no empty line name gets
								// added below.
								String[] linesarray = getLinesForStation(StationName).split(",");

								for (int i = 0; i < linesarray.length; i++) {
									// Membership is a plain substring test on the comma-joined
									// accumulator.
									if (!LinesWithIncidents.contains(linesarray[i])) {
										LinesWithIncidents = LinesWithIncidents + linesarray[i] + ",";
									}
								}
								
								for (int i = 0; i < linesarray.length; i++) {
									if (!LinesWithClosures.contains(linesarray[i]) && StationStatus.equalsIgnoreCase("CLOSED")) {
										LinesWithClosures = LinesWithClosures + linesarray[i] + ",";
									}
								}
								
								StationsWithIncidents = StationsWithIncidents + StationName  + ",";
								
								if (StationStatus.equalsIgnoreCase("CLOSED")) {
									StationsWithClosures = StationsWithClosures + StationName  + ",";
								}
								StationCount++;
							}
						}
				public void characters(char[] ch, int start, int length) throws SAXException {}
			};
			// The whole feed is read and checked before the stored stations are cleared, so a
			// failed fetch or a bad document keeps them.
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = new URL(station_url).openStream();
			try {
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) != -1;) body.write(buf, 0, n);
			} finally {
				in.close();
			}
			// The first pass uses an empty handler, so it only checks that the document parses. A
			// parse error throws here, before anything is cleared.
			saxParser.parse(new ByteArrayInputStream(body.toByteArray()), new DefaultHandler());
			clearStationStatus(context);
			// The second pass over the same bytes fills the accumulators and writes each station's
			// status.
			saxParser.parse(new ByteArrayInputStream(body.toByteArray()), handler);
			// Each list is stored without its final comma, and only when non-empty. An empty list
			// leaves its key absent, and the readers treat that as none.
			if (!LinesWithClosures.equals("")) {
				storeLinesAffectedByClosures(context, LinesWithClosures.substring(0, LinesWithClosures.length() - 1));
			}
			if (!LinesWithIncidents.equals("")) {
				storeLinesAffectedByIncidents(context, LinesWithIncidents.substring(0, LinesWithIncidents.length() - 1));
			}
			if (!StationsWithIncidents.equals("")) {
				storeStationsAffectedByIncidents(context, StationsWithIncidents.substring(0, StationsWithIncidents.length() - 1));
			}
			if (!StationsWithClosures.equals("")) {
				storeStationsAffectedByClosures(context, StationsWithClosures.substring(0, StationsWithClosures.length() - 1));
			}
		} catch (Exception ee) {
			ee.printStackTrace();
			return result;
		}
		result = StationCount;
		return result;
	}

	/**
	 * Picks a drawable by name from the status text, ignoring case: green for "GOOD SERVICE",
	 * amber for "MINOR DELAYS", red for any other non-empty status and the error image for "". It
	 * falls back to app_icon when no drawable of that name exists.
	 */
	public static int getTubeStatusResource(Context ctxt, String status) {
		String bg_image = "";

		if (status.equalsIgnoreCase("GOOD SERVICE")) {
			bg_image = "w1x1_green";
		} else if (status.equalsIgnoreCase("MINOR DELAYS")) {				
			bg_image = "w1x1_amber";
		} else if (!status.equals("") && status != null) {				
			bg_image = "w1x1_red";
		} else {
			bg_image = "w1x1_error";
		}
		// getIdentifier returns 0 when the named drawable is missing, which is what the fallback
		// below checks for.
		int resId = ctxt.getResources().getIdentifier(bg_image, "drawable", ctxt.getPackageName()); 

		if (resId == 0) {
			resId = R.drawable.app_icon;
		}
		return resId;
	}

	/**
	 * Same mapping as getTubeStatusResource but with the small image set; it uses the same
	 * app_icon fallback.
	 */
	public static int getTubeStatusResourceSmall(Context ctxt, String status) {
		String bg_image = "";

		if (status.equalsIgnoreCase("GOOD SERVICE")) {
			bg_image = "sm_green2";
		} else if (status.equalsIgnoreCase("MINOR DELAYS")) {				
			bg_image = "sm_amber2";
		} else if (!status.equals("") && status != null) {				
			bg_image = "sm_red2";
		} else {
			bg_image = "sm_error2";
		}
		int resId = ctxt.getResources().getIdentifier(bg_image, "drawable", ctxt.getPackageName()); 

		if (resId == 0) {
			resId = R.drawable.app_icon;
		}
		return resId;
	}

	/**
	 * Exact, case-sensitive match on the line name, with "Hammersmith…" and "Waterloo…" matched by
	 * prefix so either spelling works. Any name that does not match, including "Northern", gets
	 * the Northern colour.
	 */
	public static int getTubeLineColour(Context ctxt, String line) {
		int colour = 0;

		if (line.equals("Bakerloo")) {
			colour = ctxt.getResources().getColor(R.color.cbakerloo);
		} else if (line.equals("Circle")) {
			colour = ctxt.getResources().getColor(R.color.ccircle);
		} else if (line.equals("Central")) {
			colour = ctxt.getResources().getColor(R.color.ccentral);
		} else if (line.equals("District")) {
			colour = ctxt.getResources().getColor(R.color.cdistrict);
		} else if (line.equals("Piccadilly")) {
			colour = ctxt.getResources().getColor(R.color.cpiccadilly);
		} else if (line.startsWith("Hammersmith")) {
			colour = ctxt.getResources().getColor(R.color.chammersmithandcity);
		} else if (line.startsWith("Waterloo")) {
			colour = ctxt.getResources().getColor(R.color.cwaterlooandcity);
		} else if (line.equals("Metropolitan")) {
			colour = ctxt.getResources().getColor(R.color.cmetropolitan);
		} else if (line.equals("Jubilee")) {
			colour = ctxt.getResources().getColor(R.color.cjubilee);
		} else if (line.equals("DLR")) {
			colour = ctxt.getResources().getColor(R.color.cdlr);
		} else if (line.equals("Overground")) {
			colour = ctxt.getResources().getColor(R.color.coverground);
		} else if (line.equals("Victoria")) {
			colour = ctxt.getResources().getColor(R.color.cvictoria);			
		} else {
			colour = ctxt.getResources().getColor(R.color.cnorthern);			
		} 
		
		return colour;		
	}

	/**
	 * Blue text for Hammersmith…, Circle, Waterloo… and DLR, and white for every other name.
	 */
	public static int getTubeTextColour(Context ctxt, String line) {
		int colour = 0;
		
		if (line.startsWith("Hammersmith") || line.equals("Circle") || line.startsWith("Waterloo") || line.equals("DLR")) {
			colour = ctxt.getResources().getColor(R.color.Blue);
		} else {
			colour = ctxt.getResources().getColor(R.color.White);
		}
		return colour;		
	}
	
	/**
	 * Unlike getTubeStatusResource, these comparisons are case-sensitive: only exactly "Good
	 * Service" gets light grey and "Minor Delays" orange. Anything else, including other casings,
	 * is red.
	 */
	public static int getTubeWarningTextColour(Context ctxt, String status) {
		int colour = 0;
		
		if (status.equals("Good Service")) {
			colour = ctxt.getResources().getColor(R.color.LightGrey);
		} else if (status.equals("Minor Delays")) {
			colour = ctxt.getResources().getColor(R.color.Orange);
		} else {
			colour = ctxt.getResources().getColor(R.color.Red);
		}
		return colour;		
	}
}
