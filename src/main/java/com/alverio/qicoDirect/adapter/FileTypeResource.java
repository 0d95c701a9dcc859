/*
 * Maps a file extension string to a pair of Android resource ids: a drawable icon and a
 * description string. Ten category lists pair string-resource ids, whose text is the extension,
 * with that icon/description pair. A static initializer joins the lists into one table. On the
 * first lookup, findFileExtensionResource resolves each extension id through the caller's
 * Resources and caches the result in a String-keyed map, so later lookups are a single hash
 * lookup. TYPE_ICON_NORMAL sits outside the table for callers that need a generic entry.
 */
package com.alverio.qicoDirect.adapter;

import android.content.res.Resources;
import android.util.Pair;

import com.alverio.qicoDirect.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Package-private static holder with no instance state; all access goes through
 * findFileExtensionResource or the TYPE_ICON_NORMAL constant.
 */
class FileTypeResource {

    /**
     * Cache from resolved extension text to (drawable id, description string id). It stays null
     * until the first findFileExtensionResource call, which fills it from TYPE_ICON_SET. After
     * that it is reused as is and never rebuilt, so its keys are the strings those first Resources
     * returned.
     */
    private static Map<String, Pair<Integer, Integer>> TYPE_ICON_MAP;

    /**
     * Generic entry in the same shape as the table rows: first is the extension string id, second
     * is (drawable id, description string id). It is not added to TYPE_ICON_SET, so
     * findFileExtensionResource never returns its pair; callers must pick it themselves when a
     * lookup yields null.
     */
    static final Pair<Integer, Pair<Integer, Integer>>
            TYPE_ICON_NORMAL = new Pair<>(
            R.string.extension_normal,
            new Pair<>(R.drawable.ico_noname, R.string.description_file_type_normal)
    );

    /**
     * Spreadsheet rows, all mapped to ico_excel and the Excel description. Each row is (extension
     * string id, (icon drawable id, description string id)), the layout every category list below
     * shares. Arrays.asList gives a fixed-size list; it is only read when copied into
     * TYPE_ICON_SET.
     */
    private static final List<Pair<Integer, Pair<Integer, Integer>>>
            TYPE_ICON_SET_EXCEL = Arrays.asList(
            new Pair<>(
                    R.string.extension_xls,
                    new Pair<>(R.drawable.ico_excel, R.string.description_file_type_excel)
            ),
            new Pair<>(
                    R.string.extension_xlsx,
                    new Pair<>(R.drawable.ico_excel, R.string.description_file_type_excel)
            ),
            new Pair<>(
                    R.string.extension_xlsx,
                    new Pair<>(R.drawable.ico_excel, R.string.description_file_type_excel)
            )
    );
    /**
     * Presentation rows: three extension ids, all sharing ico_ppt and the PowerPoint description.
     */
    private static final List<Pair<Integer, Pair<Integer, Integer>>>
            TYPE_ICON_SET_PPT = Arrays.asList(
            new Pair<>(
                    R.string.extension_pps,
                    new Pair<>(
                            R.drawable.ico_ppt,
                            R.string.description_file_type_power_point
                    )
            ),
            new Pair<>(
                    R.string.extension_ppt,
                    new Pair<>(
                            R.drawable.ico_ppt,
                            R.string.description_file_type_power_point
                    )
            ),
            new Pair<>(
                    R.string.extension_pptx,
                    new Pair<>(
                            R.drawable.ico_ppt,
                            R.string.description_file_type_power_point
                    )
            )
    );

    /**
     * Word-processing rows: three extension ids, all sharing ico_word and the Word description.
     */
    private static final List<Pair<Integer, Pair<Integer, Integer>>>
            TYPE_ICON_SET_DOC = Arrays.asList(
            new Pair<>(
                    R.string.extension_doc,
                    new Pair<>(R.drawable.ico_word, R.string.description_file_type_word)
            ),
            new Pair<>(
                    R.string.extension_docx,
                    new Pair<>(R.drawable.ico_word, R.string.description_file_type_word)
            ),
            new Pair<>(
                    R.string.extension_rtf,
                    new Pair<>(R.drawable.ico_word, R.string.description_file_type_word)
            )
    );
    /**
     * Single-row list for PDF; singletonList keeps the same List type as the other categories so
     * the static initializer can treat every category alike.
     */
    private static final List<Pair<Integer, Pair<Integer, Integer>>>
            TYPE_ICON_SET_PDF = Collections.singletonList(
            new Pair<>(
                    R.string.extension_pdf,
                    new Pair<>(R.drawable.ico_pdf, R.string.description_file_type_pdf)
            )
    );
    /**
     * Image rows: twelve extension ids, all mapped to ico_image and the image description.
     */
    private static final List<Pair<Integer, Pair<Integer, Integer>>>
            TYPE_ICON_SET_IMAGE = Arrays.asList(
            new Pair<>(
                    R.string.extension_png,
                    new Pair<>(R.drawable.ico_image, R.string.description_file_type_image)
            ),
            new Pair<>(
                    R.string.extension_gif,
                    new Pair<>(R.drawable.ico_image, R.string.description_file_type_image)
            ),
            new Pair<>(
                    R.string.extension_jpg,
                    new Pair<>(R.drawable.ico_image, R.string.description_file_type_image)
            ),
            new Pair<>(
                    R.string.extension_jpeg,
                    new Pair<>(R.drawable.ico_image, R.string.description_file_type_image)
            ),
            new Pair<>(
                    R.string.extension_bmp,
                    new Pair<>(R.drawable.ico_image, R.string.description_file_type_image)
            ),
            new Pair<>(
                    R.string.extension_tif,
                    new Pair<>(R.drawable.ico_image, R.string.description_file_type_image)
            ),
            new Pair<>(
                    R.string.extension_tiff,
                    new Pair<>(R.drawable.ico_image, R.string.description_file_type_image)
            ),
            new Pair<>(
                    R.string.extension_ai,
                    new Pair<>(R.drawable.ico_image, R.string.description_file_type_image)
            ),
            new Pair<>(
                    R.string.extension_ico,
                    new Pair<>(R.drawable.ico_image, R.string.description_file_type_image)
            ),
            new Pair<>(
                    R.string.extension_ps,
                    new Pair<>(R.drawable.ico_image, R.string.description_file_type_image)
            ),
            new Pair<>(
                    R.string.extension_psd,
                    new Pair<>(R.drawable.ico_image, R.string.description_file_type_image)
            ),
            new Pair<>(
                    R.string.extension_svg,
                    new Pair<>(R.drawable.ico_image, R.string.description_file_type_image)
            )
    );

    /**
     * Audio rows: fourteen extension ids, all mapped to ico_music and the audio description.
     */
    private static final List<Pair<Integer, Pair<Integer, Integer>>>
            TYPE_ICON_SET_AUDIO = Arrays.asList(
            new Pair<>(
                    R.string.extension_mp2,
                    new Pair<>(R.drawable.ico_music, R.string.description_file_type_audio)
            ),
            new Pair<>(
                    R.string.extension_mp3,
                    new Pair<>(R.drawable.ico_music, R.string.description_file_type_audio)
            ),
            new Pair<>(
                    R.string.extension_wav,
                    new Pair<>(R.drawable.ico_music, R.string.description_file_type_audio)
            ),
            new Pair<>(
                    R.string.extension_ogg,
                    new Pair<>(R.drawable.ico_music, R.string.description_file_type_audio)
            ),
            new Pair<>(
                    R.string.extension_mid,
                    new Pair<>(R.drawable.ico_music, R.string.description_file_type_audio)
            ),
            new Pair<>(
                    R.string.extension_midi,
                    new Pair<>(R.drawable.ico_music, R.string.description_file_type_audio)
            ),
            new Pair<>(
                    R.string.extension_m3u,
                    new Pair<>(R.drawable.ico_music, R.string.description_file_type_audio)
            ),
            new Pair<>(
                    R.string.extension_m4a,
                    new Pair<>(R.drawable.ico_music, R.string.description_file_type_audio)
            ),
            new Pair<>(
                    R.string.extension_m4b,
                    new Pair<>(R.drawable.ico_music, R.string.description_file_type_audio)
            ),
            new Pair<>(
                    R.string.extension_m4p,
                    new Pair<>(R.drawable.ico_music, R.string.description_file_type_audio)
            ),
            new Pair<>(
                    R.string.extension_mpga,
                    new Pair<>(R.drawable.ico_music, R.string.description_file_type_audio)
            ),
            new Pair<>(
                    R.string.extension_wma,
                    new Pair<>(R.drawable.ico_music, R.string.description_file_type_audio)
            ),
            new Pair<>(
                    R.string.extension_aif,
                    new Pair<>(R.drawable.ico_music, R.string.description_file_type_audio)
            ),
            new Pair<>(
                    R.string.extension_cda,
                    new Pair<>(R.drawable.ico_music, R.string.description_file_type_audio)
            )
    );
    /**
     * Video rows: eighteen extension ids, all mapped to ico_video and the video description.
     */
    private static final List<Pair<Integer, Pair<Integer, Integer>>>
            TYPE_ICON_SET_VIDEO = Arrays.asList(
            new Pair<>(
                    R.string.extension_mpe,
                    new Pair<>(R.drawable.ico_video, R.string.description_file_type_video)
            ),
            new Pair<>(
                    R.string.extension_mpg,
                    new Pair<>(R.drawable.ico_video, R.string.description_file_type_video)
            ),
            new Pair<>(
                    R.string.extension_mpeg,
                    new Pair<>(R.drawable.ico_video, R.string.description_file_type_video)
            ),
            new Pair<>(
                    R.string.extension_3gp,
                    new Pair<>(R.drawable.ico_video, R.string.description_file_type_video)
            ),
            new Pair<>(
                    R.string.extension_asf,
                    new Pair<>(R.drawable.ico_video, R.string.description_file_type_video)
            ),
            new Pair<>(
                    R.string.extension_m4v,
                    new Pair<>(R.drawable.ico_video, R.string.description_file_type_video)
            ),
            new Pair<>(
                    R.string.extension_mov,
                    new Pair<>(R.drawable.ico_video, R.string.description_file_type_video)
            ),
            new Pair<>(
                    R.string.extension_avi,
                    new Pair<>(R.drawable.ico_video, R.string.description_file_type_video)
            ),
            new Pair<>(
                    R.string.extension_m4u,
                    new Pair<>(R.drawable.ico_video, R.string.description_file_type_video)
            ),
            new Pair<>(
                    R.string.extension_mp4,
                    new Pair<>(R.drawable.ico_video, R.string.description_file_type_video)
            ),
            new Pair<>(
                    R.string.extension_rmvb,
                    new Pair<>(R.drawable.ico_video, R.string.description_file_type_video)
            ),
            new Pair<>(
                    R.string.extension_wmv,
                    new Pair<>(R.drawable.ico_video, R.string.description_file_type_video)
            ),
            new Pair<>(
                    R.string.extension_vob,
                    new Pair<>(R.drawable.ico_video, R.string.description_file_type_video)
            ),
            new Pair<>(
                    R.string.extension_mkv,
                    new Pair<>(R.drawable.ico_video, R.string.description_file_type_video)
            ),
            new Pair<>(
                    R.string.extension_flv,
                    new Pair<>(R.drawable.ico_video, R.string.description_file_type_video)
            ),
            new Pair<>(
                    R.string.extension_h264,
                    new Pair<>(R.drawable.ico_video, R.string.description_file_type_video)
            ),
            new Pair<>(
                    R.string.extension_rm,
                    new Pair<>(R.drawable.ico_video, R.string.description_file_type_video)
            ),
            new Pair<>(
                    R.string.extension_swf,
                    new Pair<>(R.drawable.ico_video, R.string.description_file_type_video)
            )
    );

    /**
     * Text rows: thirteen extension ids covering markup, source, script, log and data files, all
     * mapped to ico_txt and the text description.
     */
    private static final List<Pair<Integer, Pair<Integer, Integer>>>
            TYPE_ICON_SET_TEXT = Arrays.asList(
            new Pair<>(
                    R.string.extension_htm,
                    new Pair<>(R.drawable.ico_txt, R.string.description_file_type_text)
            ),
            new Pair<>(
                    R.string.extension_html,
                    new Pair<>(R.drawable.ico_txt, R.string.description_file_type_text)
            ),
            new Pair<>(
                    R.string.extension_php,
                    new Pair<>(R.drawable.ico_txt, R.string.description_file_type_text)
            ),
            new Pair<>(
                    R.string.extension_txt,
                    new Pair<>(R.drawable.ico_txt, R.string.description_file_type_text)
            ),
            new Pair<>(
                    R.string.extension_cpp,
                    new Pair<>(R.drawable.ico_txt, R.string.description_file_type_text)
            ),
            new Pair<>(
                    R.string.extension_h,
                    new Pair<>(R.drawable.ico_txt, R.string.description_file_type_text)
            ),
            new Pair<>(
                    R.string.extension_java,
                    new Pair<>(R.drawable.ico_txt, R.string.description_file_type_text)
            ),
            new Pair<>(
                    R.string.extension_log,
                    new Pair<>(R.drawable.ico_txt, R.string.description_file_type_text)
            ),
            new Pair<>(
                    R.string.extension_prop,
                    new Pair<>(
                            R.drawable.ico_txt,
                            R.string.description_file_type_text
                    )
            ),
            new Pair<>(
                    R.string.extension_rc,
                    new Pair<>(R.drawable.ico_txt, R.string.description_file_type_text)
            ),
            new Pair<>(
                    R.string.extension_sh,
                    new Pair<>(R.drawable.ico_txt, R.string.description_file_type_text)
            ),
            new Pair<>(
                    R.string.extension_csv,
                    new Pair<>(R.drawable.ico_txt, R.string.description_file_type_text)
            ),
            new Pair<>(
                    R.string.extension_xml,
                    new Pair<>(R.drawable.ico_txt, R.string.description_file_type_text)
            )
    );

    /**
     * Archive rows: fourteen extension ids, all mapped to ico_zip and the compressed-archive
     * description.
     */
    private static final List<Pair<Integer, Pair<Integer, Integer>>>
            TYPE_ICON_SET_ARCHIVE = Arrays.asList(
            new Pair<>(
                    R.string.extension_jar,
                    new Pair<>(
                            R.drawable.ico_zip,
                            R.string.description_file_type_compressed_archive
                    )
            ),
            new Pair<>(
                    R.string.extension_zip,
                    new Pair<>(
                            R.drawable.ico_zip,
                            R.string.description_file_type_compressed_archive
                    )
            ),
            new Pair<>(
                    R.string.extension_rar,
                    new Pair<>(
                            R.drawable.ico_zip,
                            R.string.description_file_type_compressed_archive
                    )
            ),
            new Pair<>(
                    R.string.extension_gz,
                    new Pair<>(
                            R.drawable.ico_zip,
                            R.string.description_file_type_compressed_archive
                    )
            ),
            new Pair<>(
                    R.string.extension_gtar,
                    new Pair<>(
                            R.drawable.ico_zip,
                            R.string.description_file_type_compressed_archive
                    )
            ),
            new Pair<>(
                    R.string.extension_tar,
                    new Pair<>(
                            R.drawable.ico_zip,
                            R.string.description_file_type_compressed_archive
                    )
            ),
            new Pair<>(
                    R.string.extension_tgz,
                    new Pair<>(
                            R.drawable.ico_zip,
                            R.string.description_file_type_compressed_archive
                    )
            ),
            new Pair<>(
                    R.string.extension_z,
                    new Pair<>(
                            R.drawable.ico_zip,
                            R.string.description_file_type_compressed_archive
                    )
            ),
            new Pair<>(
                    R.string.extension_xz,
                    new Pair<>(
                            R.drawable.ico_zip,
                            R.string.description_file_type_compressed_archive
                    )
            ),
            new Pair<>(
                    R.string.extension_7z,
                    new Pair<>(
                            R.drawable.ico_zip,
                            R.string.description_file_type_compressed_archive
                    )
            ),
            new Pair<>(
                    R.string.extension_arj,
                    new Pair<>(
                            R.drawable.ico_zip,
                            R.string.description_file_type_compressed_archive
                    )
            ),
            new Pair<>(
                    R.string.extension_deb,
                    new Pair<>(
                            R.drawable.ico_zip,
                            R.string.description_file_type_compressed_archive
                    )
            ),
            new Pair<>(
                    R.string.extension_pkg,
                    new Pair<>(
                            R.drawable.ico_zip,
                            R.string.description_file_type_compressed_archive
                    )
            ),
            new Pair<>(
                    R.string.extension_rpm,
                    new Pair<>(
                            R.drawable.ico_zip,
                            R.string.description_file_type_compressed_archive
                    )
            )
    );

    /**
     * Five extension ids that share ico_apk and the APK description.
     */
    private static final List<Pair<Integer, Pair<Integer, Integer>>>
            TYPE_ICON_SET_APK = Arrays.asList(
            new Pair<>(
                    R.string.extension_apk,
                    new Pair<>(R.drawable.ico_apk, R.string.description_file_type_apk)
            ),
            new Pair<>(
                    R.string.extension_class,
                    new Pair<>(R.drawable.ico_apk, R.string.description_file_type_apk)
            ),
            new Pair<>(
                    R.string.extension_bin,
                    new Pair<>(R.drawable.ico_apk, R.string.description_file_type_apk)
            ),
            new Pair<>(
                    R.string.extension_mpc,
                    new Pair<>(R.drawable.ico_apk, R.string.description_file_type_apk)
            ),
            new Pair<>(
                    R.string.extension_msg,
                    new Pair<>(R.drawable.ico_apk, R.string.description_file_type_apk)
            )

    );
    /**
     * Flat table of every category row, filled once by the static initializer below. It holds 86
     * rows: 3+3+3+1+12+14+18+13+14+5.
     */
    private static final List<Pair<Integer, Pair<Integer, Integer>>> TYPE_ICON_SET;

    static {
        // A fresh ArrayList is needed because the Arrays.asList and singletonList sources are
        // fixed-size and cannot be appended to.
        List<Pair<Integer, Pair<Integer, Integer>>> iconSet = new ArrayList<>();
        // Rows are appended category by category in this order. Order only matters when two rows
        // resolve to the same extension text: the row added later overwrites the earlier one in
        // TYPE_ICON_MAP.
        iconSet.addAll(TYPE_ICON_SET_EXCEL);
        iconSet.addAll(TYPE_ICON_SET_PPT);
        iconSet.addAll(TYPE_ICON_SET_DOC);
        iconSet.addAll(TYPE_ICON_SET_PDF);
        iconSet.addAll(TYPE_ICON_SET_IMAGE);
        iconSet.addAll(TYPE_ICON_SET_AUDIO);
        iconSet.addAll(TYPE_ICON_SET_VIDEO);
        iconSet.addAll(TYPE_ICON_SET_TEXT);
        iconSet.addAll(TYPE_ICON_SET_ARCHIVE);
        iconSet.addAll(TYPE_ICON_SET_APK);
        // Assigned only after all ten lists are copied in, so the final field never holds a partly
        // built table.
        TYPE_ICON_SET = iconSet;
    }

    /**
     * Returns (drawable id, description string id) for an extension, or null when no row's
     * resolved text equals it. Matching is exact HashMap equality on the given string, so any
     * difference in case or form from the resource text finds no entry. The first call walks all
     * rows of TYPE_ICON_SET, resolving each through resources; later calls skip that loop.
     * Example: if R.string.extension_pdf resolves to some text s, then passing s returns the pair
     * (R.drawable.ico_pdf, R.string.description_file_type_pdf).
     */
    static Pair<Integer, Integer> findFileExtensionResource(
            Resources resources, String extension
    ) {
        // Built lazily, since the extension strings need the resources to resolve
        if(TYPE_ICON_MAP == null) {
            // Built in a local map and published only once filled, so TYPE_ICON_MAP is never seen
            // half-populated by a later call in this thread.
            Map<String, Pair<Integer, Integer>> iconMap = new HashMap<>();
            for (Pair<Integer, Pair<Integer, Integer>> pair : TYPE_ICON_SET) {
                // The extension text comes from the Resources passed on this first call.
                // Resources.getString throws if an id has no string, which would abort the build
                // and leave TYPE_ICON_MAP null.
                String actExtension = resources.getString(pair.first);
                // HashMap.put replaces any earlier value under the same key, so the map holds at
                // most 86 keys, fewer when extension strings coincide.
                iconMap.put(actExtension, pair.second);
            }
            // From here on the cached map is reused, and the resources argument of later calls is
            // ignored.
            TYPE_ICON_MAP = iconMap;
        }
        // A miss yields null rather than TYPE_ICON_NORMAL's pair, so callers must handle null.
        return TYPE_ICON_MAP.get(extension);
    }

}
