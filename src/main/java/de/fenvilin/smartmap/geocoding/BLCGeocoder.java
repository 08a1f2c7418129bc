/*
 * Geocodes a street search through an HTTP service that answers in plain text. geocode builds a
 * query from the optional city, the search string and fixed srs and service parameters. It takes
 * the base URL from a "geocoder_url" string resource of the host app or from a built-in default,
 * then turns each result line into an Address. A city set with setCity applies to every later
 * call.
 */
package de.fenvilin.smartmap.geocoding;

import android.content.Context;
import android.location.Address;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class BLCGeocoder extends SMGeocoder {

    private static String BASE_URL = "http://geocoder.example/services/public/apps/geocoder/?";

    private String mCity;

    public BLCGeocoder(Context context) {
        super(context);
    }

    @Override
    public List<Address> geocode(String searchString, int maxResults) throws IOException {
        List<Address> results = new ArrayList<Address>();

        List<String> parameters = new ArrayList<String>();

        if (getCity() != null) {
            // The city goes first when set. For example, city "Hamm" and search "Main St 1" give
            // "city=Hamm&srs=4326&street=Main+St+1&service=JoinAddress", since URLEncoder turns
            // spaces into "+".
            String city = "city=" + URLEncoder.encode(getCity(), "UTF-8");
            parameters.add(city);
        }

        parameters.add("srs=4326");
        parameters.add("street=" + URLEncoder.encode(searchString, "UTF-8"));

        parameters.add("service=JoinAddress");
        String parameterString = TextUtils.join("&", parameters);
        // The host app may name the service in a string resource "geocoder_url"
        int urlId = getContext().getResources().getIdentifier("geocoder_url", "string", getContext().getPackageName());
        // getIdentifier returns 0 when the resource is absent, so the default is used. Parameters
        // are appended as they are, so the chosen base must already end in "?".
        String urlString = (urlId != 0 ? getContext().getString(urlId) : BASE_URL) + parameterString;

        URL url = new URL(urlString);
        URLConnection ucon = url.openConnection();

        if (ucon != null) {
            InputStream is = ucon.getInputStream();
            if (is == null) {
                throw new IOException("Error reading from geocode url connection");
            }

            String loadedData = IOUtils.toString(is, "UTF-8");
            is.close();

            // First line holds the number of found addresses, each further line one address
            String[] lines = loadedData.split("\n");

            if (lines.length == 0) return null;

            // The first line must be an integer, otherwise a NumberFormatException propagates to
            // the caller.
            int foundAddresses = Integer.parseInt(lines[0]);

            for (int i = 1; i < lines.length; i++) {
                String line = lines[i];
                // Fields are separated by ";". Field 1 and field 2 are joined, a comma follows,
                // then fields 3 and 4; the last two fields are latitude and longitude. For
                // example, "x;Main St;5;12345;Town;50.1;7.2" gives "Main St 5, 12345 Town" at
                // 50.1, 7.2.
                String[] data = line.split(";");

                Address a = new Address(getContext().getResources().getConfiguration().locale);

                // Lines with an empty second field are skipped; lines with fewer than five fields
                // throw ArrayIndexOutOfBoundsException.
                if (data[1].isEmpty()) continue; 
                
                String streetAndHouse = data[1] + " " + data[2] + ", " + data[3] + " "
                        + data[4];

                a.setAddressLine(0, streetAndHouse);
                a.setLatitude(Double.parseDouble(data[data.length - 2]));
                a.setLongitude(Double.parseDouble(data[data.length - 1]));

                results.add(a);
                // Collecting stops at maxResults addresses; with maxResults 0 or less, the first
                // usable address is still returned before the check breaks the loop.
                if (results.size() >= maxResults) break;
            }
        } else {
            throw new IOException("Error opening geocode url connection");
        }
        return results;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        mCity = city;
    }

}
