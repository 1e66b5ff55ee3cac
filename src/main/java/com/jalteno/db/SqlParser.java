package com.jalteno.db;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * A simple utility for parsing SQL files.
 *
 */
public class SqlParser {

    /**
     * Parses a SQL file from the assets through an AssetManager. It will return a list of SQL
     * statements that can be executed in order to migrate older database versions or create
     * newer database versions.
     * @param filename The filename in the assets directory to open and parse.
     * @param assetManager The Android asset manager. This can be accessed via Context.getAssets();
     * @return A list of strings, each representing a SQL statement.
     * @throws IOException When the file does not exist, or cannot be read.
     */
    public static List<String> parseSqlFile(String filename, AssetManager assetManager) throws IOException {
        // The stream is closed even when parsing throws.
        InputStream is = assetManager.open(filename);
        try {
            return parseSqlFile(is);
        } finally {
            is.close();
        }
    }

    /**
     * Parses a SQL file from an InputStream. It will return a list of SQL statements that can be
     * executed in order to migrate older database versions or create newer database versions.
     * @param inputStream The InputStream to parse queries from.
     * @return A list of strings, each representing a SQL statement.
     * @throws IOException When the InputStream cannot be read.
     */
    public static List<String> parseSqlFile(InputStream inputStream) throws IOException {
        String sql = removeComments(inputStream);
        return splitSqlScript(sql, ';');
    }

    /**
     * Removes SQL comments and returns only valid SQL.
     * @param is The InputStream to read the SQL from.
     * @return The SQL commands.
     */
    private static String removeComments(InputStream is) throws IOException {
        StringBuilder sql = new StringBuilder();
        String line;
        String multiLineComment = null;

        InputStreamReader isr = new InputStreamReader(is);
        try {
            BufferedReader reader = new BufferedReader(isr);
            try {
                while ((line = reader.readLine()) != null) {
                    // Trimming lets indented comment markers be recognised.
                    line = line.trim();

                    // Within multi-line comments
                    if (multiLineComment != null) {
                        // comment block has ended
                        if (multiLineComment.equals("/*") && line.endsWith("*/") ||
                                multiLineComment.equals("{") && line.endsWith("}")) {
                            multiLineComment = null;
                        }
                        continue;
                    }

                    if (line.startsWith("/*")) {
                        if (!line.endsWith("*/")) {
                            multiLineComment = "/*";
                        }
                        continue;
                    }
                    if (line.startsWith("{")) {
                        if (!line.endsWith("}")) {
                            multiLineComment = "{";
                        }
                        continue;
                    }
                    if (line.startsWith("--") || line.equals("")) {
                        continue;
                    }
                    // The leading newline keeps joined lines from fusing tokens, e.g. "SELECT *" and
                    // "FROM t" become "\nSELECT *\nFROM t", and ends any trailing "--" comment.
                    sql.append("\n").append(line);
                }
            } finally {
                reader.close();
            }
        } finally {
            isr.close();
        }
        return sql.toString();
    }

    /**
     * Splits on delim only outside single-quoted literals. A doubled quote toggles twice, so
     * 'it''s' ends outside a literal. Text after the last delimiter becomes a final statement.
     */
    private static List<String> splitSqlScript(String script, char delim) {
        List<String> statements = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean inLiteral = false;
        char[] content = script.toCharArray();
        for (int i=0; i<script.length(); i++) {
            if (content[i] == '\'') {
                inLiteral = !inLiteral;
            }
            if (content[i] == delim && !inLiteral) {
                // Only a non-empty buffer is added, so two delimiters with nothing between them
                // add no statement.
                if (sb.length()>0) {
                    statements.add(sb.toString().trim());
                    sb = new StringBuilder();
                }
            } else {
                sb.append(content[i]);
            }
        }
        if (sb.length()>0) {
            statements.add(sb.toString().trim());
        }
        return statements;
    }
}
