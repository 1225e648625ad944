/*
 * Shows current weather rows for a stage. The data is a tracker parameter string, chosen by the
 * stage's key number and parsed into a key/value dictionary. update builds rows for conditions,
 * temperature, humidity, wind speed and wind direction. It prefers a per-language value when the
 * app language is a two-letter code other than English. Each value passes through a Formatter
 * subclass, and rows whose value ends up empty are skipped. Static helpers let other code check
 * for a report and read the icon link or formatted temperature without a fragment instance.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Conversions;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.xml.KeyValueDictionary;

import java.util.ArrayList;

public class WeatherFragment extends BaseListFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        baseName = "WeatherViewController";

        setTitle(R.string.weather_title);

        // Returns early until created is set and a stage has been given through setData.
        update();
    }

    public static String getIconURL(Stage stage)
    {
        KeyValueDictionary dict = getWeatherDictionary(stage);
        // Returns the raw dictionary value with no formatting.
        return dict.valueForKey("iconLink");
    }

    /**
     * Runs the same TemperatureFormatter as the list row, so the value is converted from Celsius
     * to Fahrenheit.
     */
    public static String getTemperature(Stage stage)
    {
        KeyValueDictionary dict = getWeatherDictionary(stage);
        String temperatureText = dict.valueForKey("temperature");

        TemperatureFormatter f = new TemperatureFormatter();
        String temperature = f.format(temperatureText);

        return temperature;
    }

    /**
     * A report counts as present when the parameter string is non-empty, whatever fields it holds.
     */
    public static boolean hasWeatherReport(Stage stage)
    {
        String key = getKeyForStage(stage);
        String value = Tracker.getInstance().getParamStringForKey(key, "");
        return value.length() > 0;
    }

    public static KeyValueDictionary getWeatherDictionary(Stage stage)
    {
        String key = getKeyForStage(stage);
        String value = Tracker.getInstance().getParamStringForKey(key, "");
        return StringUtils.dictionaryFromInfoString(value);
    }

    private static String getKeyForStage(Stage stage)
    {
        // Example: a stage whose key number is 7 reads the parameter "current_weather_stage_7".
        String key = "current_weather_stage_KEYNUMBER";
        key = key.replace("KEYNUMBER", "" + stage.getKeyNumber());

        return key;
    }

    public void setData(Object obj)
    {
        super.setData(obj);
        Stage stage = (Stage) obj;

        setStage(stage);
    }

    protected void update()
    {
        if (getActivity() == null)
            return;

        // don't do anything till the fragment has been created
        if (!created)
        {
            return;
        }

        if (stage == null)
        {
            return;
        }

        KeyValueDictionary weatherDict = getWeatherDictionary(this.stage);

        ArrayList<BaseArrayAdapterItem> weatherDataList = new ArrayList<BaseArrayAdapterItem>();
        add(weatherDataList, R.string.weather_conditions, "description", weatherDict, null,
                Tracker.getInstance().getLanguage());
        add(weatherDataList, R.string.weather_temperature, "temperature", weatherDict,
                new TemperatureFormatter(), Tracker.getInstance().getLanguage());
        add(weatherDataList, R.string.weather_humidity, "humidity", weatherDict,
                new HumidityFormatter(), Tracker.getInstance().getLanguage());
        add(weatherDataList, R.string.weather_wind_speed, "windSpeed", weatherDict,
                new WindSpeedFormatter(), Tracker.getInstance().getLanguage());
        add(weatherDataList, R.string.weather_wind_direction, "windDirection", weatherDict,
                new WindDirectionFormatter(), Tracker.getInstance().getLanguage());

        setListAdapter(new BaseArrayAdapter(getActivity(), R.layout.climb_item_layout, true,
                weatherDataList));
    }

    private void add(ArrayList<BaseArrayAdapterItem> weatherDataList, int titleId, String key,
            KeyValueDictionary weatherDict, Formatter formatter, String language)
    {
        // prefer a localized value, e.g. description_fr for french
        String value = weatherDict.valueForKey(key);
        // Example: for "fr", "description_fr" is used when it is non-empty, else "description". A
        // null language, "en", or a code whose length is not two, such as "en-US", reads only the
        // base key.
        if ((language != null) && (language.length() == 2) && !language.equalsIgnoreCase("en"))
        {
            String localizedValue = weatherDict.valueForKey(key + "_" + language);
            if ((localizedValue != null) && (localizedValue.length() > 0))
            {
                value = localizedValue;
            }
        }
        if ((value != null) && (value.length() > 0))
        {
            if (formatter != null)
            {
                // A formatter can return an empty string, for example for an unparseable
                // temperature, so the length is checked again before a row is added.
                value = formatter.format(value);
            }
            if (value.length() > 0)
            {
                BaseArrayAdapterItem item = new BaseArrayAdapterItem(getResourceString(titleId),
                        null, value);
                weatherDataList.add(item);
            }
        }
    }

    /**
     * The base format throws, so a subclass must override it; add skips formatting entirely when
     * it is given a null formatter.
     */
    static class Formatter
    {
        String format(String input)
        {
            throw new NullPointerException("format must be overridden");
        }
    }

    static class TemperatureFormatter extends Formatter
    {
        String format(String input)
        {
            String output = "";
            if ((input != null) && (input.length() != 0))
            {
                // -666 marks a parse failure, so an input of exactly "-666" also produces an empty
                // row.
                double temperatureCelsius = StringUtils.parseDouble(input, -666);
                if (temperatureCelsius == -666)
                {
                    output = "";
                }
                else
                {
                    double temperature = Conversions.celsiusToFahrenheit(temperatureCelsius);
                    output = StringUtils.formatTemperature(temperature);
                }
            }
            return output;
        }
    }

    static class HumidityFormatter extends Formatter
    {
        String format(String input)
        {
            String output = "";
            if ((input != null) && (input.length() != 0))
            {
                // Example: "55" becomes "55%"; the input is not validated as a number.
                output = input + "%";
            }
            return output;
        }
    }

    static class WindSpeedFormatter extends Formatter
    {
        String format(String input)
        {
            String output = "";
            if ((input != null) && (input.length() != 0))
            {
                // A parse failure and a real speed of 0 both default to 0, so both give an empty
                // output and the row is dropped.
                double windSpeed = StringUtils.parseDouble(input, 0);

                if (windSpeed == 0)
                {
                    output = "";
                }
                else
                {
                    double windSpeedImperial = Conversions.kphToMph(windSpeed);
                    output = StringUtils.formatSpeedDecimal(windSpeedImperial, true);
                }
            }
            return output;
        }
    }

    static class WindDirectionFormatter extends Formatter
    {
        String format(String input)
        {
            String output = "";
            if ((input != null) && (input.length() != 0))
            {
                // Only the eight one- and two-letter compass codes are matched, ignoring case; any
                // other code, such as "NNE", returns empty and its row is dropped.
                if (input.equalsIgnoreCase("n"))
                {
                    output = ResourceUtils.getResourceString(R.string.direction_north);
                }
                else if (input.equalsIgnoreCase("e"))
                {
                    output = ResourceUtils.getResourceString(R.string.direction_east);
                }
                else if (input.equalsIgnoreCase("s"))
                {
                    output = ResourceUtils.getResourceString(R.string.direction_south);
                }
                else if (input.equalsIgnoreCase("w"))
                {
                    output = ResourceUtils.getResourceString(R.string.direction_west);
                }
                else if (input.equalsIgnoreCase("nw"))
                {
                    output = ResourceUtils.getResourceString(R.string.direction_northwest);
                }
                else if (input.equalsIgnoreCase("ne"))
                {
                    output = ResourceUtils.getResourceString(R.string.direction_northeast);
                }
                else if (input.equalsIgnoreCase("sw"))
                {
                    output = ResourceUtils.getResourceString(R.string.direction_southwest);
                }
                else if (input.equalsIgnoreCase("se"))
                {
                    output = ResourceUtils.getResourceString(R.string.direction_southeast);
                }
            }
            return output;
        }
    }
}
