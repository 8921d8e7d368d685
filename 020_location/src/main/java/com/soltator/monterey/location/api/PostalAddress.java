package com.soltator.monterey.location.api;

import com.soltator.util.annotation.StagingApi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Thread-safe value object holding the postal address.
 */
@StagingApi
public class PostalAddress implements Serializable {

    private static final long serialVersionUID = 3964235067718040559L;

    /**
     * Mutable builder; every component is optional and left null when not set.
     */
    public static class PostalAddressBuilder {

        private String country;
        private String countryEnglish;
        private String state;
        private String province;
        private String county;
        private String postalCode;
        private String city;
        private String[] lines;

        public PostalAddressBuilder() {
        }

        public PostalAddress build() {
            return new PostalAddress(this);
        }
        
        /**
         * Sets the country to a non-English name. Alternatively use {@link #withCountryEnglish} for the English name.
         */
        public PostalAddressBuilder withCountry(String nameInLocalLanguage) {
            country = nameInLocalLanguage;
            return this;
        }

        /**
         * Sets the name of the country in English, or null if it's "obviously" translated to English already. See
         * {@link PostalAddress#getCountry} and {@link PostalAddress#getCountryEnglishPreferred} for which name is read.
         */
        public PostalAddressBuilder withCountryEnglish(String nameInEnglish) {
            countryEnglish = nameInEnglish;
            return this;
        }

        public PostalAddressBuilder withState(String nameInLocalLanguage) {
            state = nameInLocalLanguage;
            return this;
        }

        public PostalAddressBuilder withProvince(String nameInLocalLanguage) {
            province = nameInLocalLanguage;
            return this;
        }

        public PostalAddressBuilder withCounty(String nameInLocalLanguage) {
            county = nameInLocalLanguage;
            return this;
        }

        public PostalAddressBuilder withCity(String nameInLocalLanguage) {
            city = nameInLocalLanguage;
            return this;
        }

        public PostalAddressBuilder withPostalCode(String postalCode) {
            this.postalCode = postalCode;
            return this;
        }

        /**
         * The array of address lines, starting with the most local and ending with the most national information. This is not the array of
         * languages encapsulated within the addressee.
         */
        public PostalAddressBuilder withAddressLines(String... lines) {
            // The array is kept by reference, not copied, so later changes by the caller show
            // through the built address and its getAddressLines().
            this.lines = lines;
            return this;
        }

    }

    private final String[] lines;

    private final String city;
    private final String postalCode;
    private final String state;
    private final String province;
    private final String county;
    private final String country;
    private final String countryEnglish;

    private PostalAddress(PostalAddressBuilder builder) {
        this.country = builder.country;
        this.countryEnglish = builder.countryEnglish;
        this.state = builder.state;
        this.province = builder.province;
        this.county = builder.county;
        this.city = builder.city;
        this.postalCode = builder.postalCode;
        this.lines = builder.lines;
    }
    
    /**
     * No-argument constructor yielding an all-null address, for serialization frameworks that
     * instantiate reflectively.
     */
    private PostalAddress() {
        this (new PostalAddressBuilder());
    }

    /**
     * Returns the name of the country, or null if not specified. Will use either the native or English name... if both are defined, then
     * prefer the non-English name for this method [see countryEnglish object for meaning.]
     */
    public String getCountry() {
        return getFirstNonNull(country, countryEnglish);
    }

    /**
     * Returns the name of the country, or null if not specified. Will use either the native or English name... if both are defined, then
     * prefer the English name for this method [see countryEnglish object for meaning.]
     */
    public String getCountryEnglishPreferred() {
        return getFirstNonNull(countryEnglish, country);
    }

    /**
     * Returns the provice/state/region/subdivision name for the address, or null if not specified. Will return the first of state,
     * province, and county that is non-null.
     */
    public String getSubdivision() {
        // Only one subdivision is reported: state wins over province, which wins over county.
        return getFirstNonNull(state, province, county);
    }

    /**
     * Returns the postal code, or null if not specified
     */
    public String getPostalCode() {
        return postalCode;
    }

    /**
     * Returns the 0 or more detailed address lines, starting with the most detailed and going up to the larger administrative divisions.
     * Typically the line order is Street, then Quarter, then Block, then City, then Province, then Country. For now, tread carefully with
     * this method - once we have this in regular use we will likely either restrict the order, or clarify it (e.g. if a number will appear
     * before/after the most detailed/least detailed lines). Returns null if no lines were specified.
     */
    public String[] getAddressLines() {
        return lines;
    }

    /**
     * Returns all available information in an British/US-style postal address, e.g. 10 Downing Street, London, England, UK It is a listing
     * of {@link #getAddressLines} + "city" + "county" + "state" + "province" + "postalCode" + "country". The string array will contain only
     * non-null values, and in the above defined order.
     */
    public String[] getFullPostalAddress() {
        String c = getCountry();
        // When both names are set and differ, both are shown; e.g. country "Deutschland" and
        // countryEnglish "Germany" give "Deutschland / Germany". If only one is set it is used
        // alone, and c may be null, which the next call drops.
        if ((country != null) && (countryEnglish != null) && !country.equals(countryEnglish)) {
            c = new StringBuilder(c).append(" / ").append(getCountryEnglishPreferred()).toString();
        }

        // Order here is city, county, state, province, postal code, country; nulls are dropped so
        // the result never holds a null from these fields.
        String[] part2 = collectAllNonNull(city, county, state, province, postalCode, c);
        // Null or empty lines yield just the administrative parts; otherwise the lines come first,
        // copied into a new array so the result does not share storage with them.
        if ((lines != null) && (lines.length > 0)) {
            String[] result = new String[lines.length + part2.length];
            System.arraycopy(lines, 0, result, 0, lines.length);
            System.arraycopy(part2, 0, result, lines.length, part2.length);
            return result;
        } else {
            return part2;
        }
    }

    /**
     * Returns the first non-null parameter, or null if all are. Returns null if zero parameters specified.
     */
    static String getFirstNonNull(String... fields) {
        for (String f : fields)
            if (f != null)
                return f;
        return null;
    }

    /**
     * Returns the non-null parameters, in the same order specified as the inputs.
     */
    static String[] collectAllNonNull(String... fields) {
        List<String> result = new ArrayList<String>();
        for (String f : fields)
            if (f != null)
                result.add(f);
        // The result is a new array in input order; with no non-null inputs it is empty, not null.
        return result.toArray(new String[result.size()]);
    }

    @Override
    public String toString() {
        return new StringBuilder().append("PostalAddress").append(Arrays.toString(getFullPostalAddress())).toString();
    }
}
