/*
 * Serializable holder for one record's text fields, filled through setters and read through
 * getters, several of which normalize on the way out. pages, volume and pageCount are kept as
 * strings and parsed on read, giving 0 when blank. setFlags turns a delimited list of option names
 * into a bit mask, and getDecodedHash adds a default prefix to the hash unless it already starts
 * with a known one. getSeries and getFilePath substitute null or a default for blank values.
 * toString joins most fields into one labelled string.
 */
package app.launcher;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class RecordData implements Serializable {

    private static final int TYPE_NONE = 0b0;
    private static final int TYPE_UNKNOWN = 0b0;
    private static final int TYPE_DEFAULT = 0b0;


    private static final boolean IS_LOCAL = false;
    private static final String KEY_TITLE = LaunchController.unscramble("");
    private static final String KEY_AUTHOR = ResponseParser.decode("");
    private static final String KEY_PUBLISHER = LaunchController.unscramble("");
    private static final String KEY_DATE = ResponseParser.decode("");
    private static final String KEY_LANGUAGE = LaunchController.unscramble("");
    private static final String KEY_SERIES = ResponseParser.decode("");

    public String pageTitle = null;

    public String subtitle = null;

    /**
     * Bit mask of the Constants3 option flags, built by setFlags; it starts as FLAG_NONE.
     */
    public byte flags = Constants3.FLAG_NONE;

    /**
     * isPublished compares this case-insensitively against one helper-provided value.
     */
    public String status = null;

    /**
     * Numeric value kept as text; getPageCount parses it and returns 0 when blank.
     */
    public String pageCount = null;

    /**
     * Parsed by getPages; non-numeric text makes that getter throw.
     */
    public String pages = null;

    /**
     * Parsed by getVolume in the same way as pages.
     */
    public String volume = null;

    /**
     * Raw value; getDecodedHash returns it with a prefix added when it lacks a known one.
     */
    public String hash = null;

    public String date = null;

    public String format = null;

    public String mimeType = null;

    public String isbn = null;

    /**
     * Read through getFilePath, which substitutes a default when the path is blank.
     */
    public String filePath = null;

    public String detail = null;

    /**
     * Starts empty rather than null, and setSummary keeps it non-null. The other fields
     * initialized to empty here have plain setters that accept null.
     */
    public String summary = "";

    public String description = "";

    public String abstractText = "";

    public String translator = "";

    public String region = "";

    public String sortKey = "";

    public String language = "";

    public String publisher = "";

    public String thumbnailUrl = "";

    public String author = "";

    /**
     * getSeries maps a blank value to null.
     */
    public String series = null;

    public String fileName = null;

    public String edition = null;

    public String sourceUrl = null;

    public String category = null;

    public String notes = null;

    public String cover = null;

    public String sortTitle = null;

    public String genre = null;

    public String coverPath = null;

    /**
     * Stays -1 until setIndex is called.
     */
    public int index = -1;

    public String token = null;

    // Prepends the default prefix unless the value already starts with a known one
    private String ensurePrefix(String hash) {
        // Null and empty values come back unchanged.
        if (hash == null || hash.length() == 0) return hash;

        // The list is rebuilt on each call. The five candidates are checked in order, and the
        // first match returns the value as it is.
        List<String> prefixes = Arrays.asList(new String[]{LaunchController.unscramble(""), ResponseParser.decode(""), LaunchController.unscramble(""), ResponseParser.decode(""), LaunchController.unscramble("")});

        for (String prefix : prefixes) {
            if (hash.startsWith(prefix)) {
                return hash;
            }
        }
        // Otherwise the default prefix goes in front, so a value abc becomes that prefix followed
        // by abc.
        hash = new StringBuffer(ResponseParser.decode("")).append(hash).toString();

        return hash;
    }

    public String getDetail() {
        return detail;
    }

    public void setSummary(String summary) {
        // Null becomes empty, so getSummary returns non-null after any call here.
        if (null == summary) this.summary = "";
        else this.summary = summary;
    }

    public String getCover() {
        return cover;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getRegion() {
        return region;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getGenre() {
        return genre;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    /**
     * Blank values, including whitespace-only ones as judged by StringUtils.isBlank, come back as
     * null.
     */
    public String getSeries() {
        if (StringUtils.isBlank(series))
            return null;
        else
            return series;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Blank gives 0 and "12" gives 12. Non-numeric text such as "12a", or a number beyond int
     * range, makes Integer.valueOf throw NumberFormatException.
     */
    public int getPages() {
        if (StringUtils.isBlank(pages))
            return 0;
        else
            return Integer.valueOf(pages);
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public String getToken() {
        return token;
    }

    public byte getFlags() {
        return flags;
    }

    /**
     * Same parsing as getPages: blank gives 0, and bad text throws.
     */
    public int getVolume() {
        if (StringUtils.isBlank(volume))
            return 0;
        else
            return Integer.valueOf(volume);
    }

    public String getCategory() {
        return category;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    public boolean isPublished() {
        // Returns false for a blank status before comparing, so a null status cannot reach
        // equalsIgnoreCase.
        if (StringUtils.isBlank(status)) return false;
        if (status.equalsIgnoreCase(ResponseParser.decode(""))) return true;
        return false;
    }

    public String getDate() {
        return date;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getDescription() {
        return description;
    }

    public void setPageCount(String pageCount) {
        this.pageCount = pageCount;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setTranslator(String translator) {
        this.translator = translator;
    }

    public String getEdition() {
        return edition;
    }

    public void setAbstract(String ab) {
        this.abstractText = ab;
    }

    public String getLanguage() {
        return language;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }

    public void setSortTitle(String sortTitle) {
        this.sortTitle = sortTitle;
    }

    public void setSeries(String series) {
        this.series = series;
    }

    public String getSummary() {
        return summary;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public String getSortKey() {
        return sortKey;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFileName() {
        return fileName;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getAuthor() {
        return author;
    }

    public void setPages(String pages) {
        this.pages = pages;
    }

    public String getSortTitle() {
        return sortTitle;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getFilePath() {
        // A null or blank path is replaced by a helper-provided default.
        if (StringUtils.isBlank(filePath)) return LaunchController.unscramble("");
        else return filePath;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    /**
     * Same parsing as getPages, applied to pageCount.
     */
    public int getPageCount() {
        if (StringUtils.isBlank(pageCount))
            return 0;
        else
            return Integer.valueOf(pageCount);
    }

    /**
     * Runs ensurePrefix on every read; the stored hash itself is never changed.
     */
    public String getDecodedHash() {
        return ensurePrefix(hash);
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getAbstract() {
        return abstractText;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getTranslator() {
        return translator;
    }

    public void setFlags(String part) {

        // The mask is reset first, so a blank argument clears every flag.
        flags = Constants3.FLAG_NONE;

        if (StringUtils.isBlank(part)) return;

        // String.split treats the helper-provided separator as a regular expression. Each of the
        // six names ORs in its own bit. Order does not matter, and repeated or unknown names
        // change nothing; a list holding the first and third names gives FIRST_OPTION_FLAG |
        // THIRD_OPTION_FLAG.
        List<String> flagsList = Arrays.asList(part.split(ResponseParser.decode("")));

        if (flagsList.contains(LaunchController.unscramble(""))) {
            flags |= Constants3.FIRST_OPTION_FLAG;
        }
        if (flagsList.contains(ResponseParser.decode(""))) {
            flags |= Constants3.SECOND_OPTION_FLAG;
        }
        if (flagsList.contains(LaunchController.unscramble(""))) {
            flags |= Constants3.THIRD_OPTION_FLAG;
        }
        if (flagsList.contains(ResponseParser.decode(""))) {
            flags |= Constants3.FOURTH_OPTION_FLAG;
        }
        if (flagsList.contains(LaunchController.unscramble(""))) {
            flags |= Constants3.FIFTH_OPTION_FLAG;
        }
        if (flagsList.contains(ResponseParser.decode(""))) {
            flags |= Constants3.SIXTH_OPTION_FLAG;
        }
    }

    public String getIsbn() {
        return isbn;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getIndex() {
        return index;
    }

    public String getFormat() {
        return format;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getNotes() {
        return notes;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // Labels come alternately from two helpers, and null fields print as null. The order runs
        // from index first to genre last; token and coverPath are not included.
        StringBuffer sb = new StringBuffer();
        sb.append(LaunchController.unscramble(""))
                .append(index)
                .append(ResponseParser.decode(""))
                .append(pageTitle)
                .append(LaunchController.unscramble(""))
                .append(subtitle)
                .append(ResponseParser.decode(""))
                .append(flags)
                .append(LaunchController.unscramble(""))
                .append(status)
                .append(ResponseParser.decode(""))
                .append(pageCount)
                .append(LaunchController.unscramble(""))
                .append(pages)
                .append(ResponseParser.decode(""))
                .append(volume)
                .append(LaunchController.unscramble(""))
                .append(hash)
                .append(ResponseParser.decode(""))
                .append(date)
                .append(LaunchController.unscramble(""))
                .append(format)
                .append(ResponseParser.decode(""))
                .append(mimeType)
                .append(LaunchController.unscramble(""))
                .append(isbn)
                .append(ResponseParser.decode(""))
                .append(filePath)
                .append(LaunchController.unscramble(""))
                .append(detail)
                .append(ResponseParser.decode(""))
                .append(summary)
                .append(LaunchController.unscramble(""))
                .append(description)
                .append(ResponseParser.decode(""))
                .append(abstractText)
                .append(LaunchController.unscramble(""))
                .append(translator)
                .append(ResponseParser.decode(""))
                .append(region)
                .append(LaunchController.unscramble(""))
                .append(sortKey)
                .append(ResponseParser.decode(""))
                .append(language)
                .append(LaunchController.unscramble(""))
                .append(publisher)
                .append(ResponseParser.decode(""))
                .append(thumbnailUrl)
                .append(LaunchController.unscramble(""))
                .append(author)
                .append(ResponseParser.decode(""))
                .append(series)
                .append(LaunchController.unscramble(""))
                .append(edition)
                .append(ResponseParser.decode(""))
                .append(sourceUrl)
                .append(LaunchController.unscramble(""))
                .append(category)
                .append(ResponseParser.decode(""))
                .append(fileName)
                .append(LaunchController.unscramble(""))
                .append(notes)
                .append(ResponseParser.decode(""))
                .append(cover)
                .append(LaunchController.unscramble(""))
                .append(sortTitle)
                .append(ResponseParser.decode(""))
                .append(genre);
        return sb.toString();
    }

}
