<?xml version="1.0" encoding="UTF-8"?>
<!-- The trace list (active:visualizerData): capture switch, filter, upload, and each trace with its links. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" omit-xml-declaration="yes" media-type="text/html"/>
    <xsl:variable name="base">/tools/ae/view/visualizer</xsl:variable>

    <xsl:template match="/trace">
        <html>
            <head><title>Visualizer</title></head>
            <body>
                <h1>Visualizer</h1>
                <p>Capture: <b><xsl:choose><xsl:when test="enabled = 'true'">on</xsl:when><xsl:otherwise>off</xsl:otherwise></xsl:choose></b></p>
                <form method="post" action="{$base}">
                    <button name="action2" value="start">Start</button>
                    <button name="action2" value="stop">Stop</button>
                    <button name="action2" value="clear">Clear</button>
                    <button name="action2" value="cache">Clear cache</button>
                </form>
                <form method="post" action="{$base}">
                    Filter: <input name="match" value="{match}"/>
                    <button>Set</button>
                </form>
                <form method="post" action="{$base}" enctype="multipart/form-data">
                    <input type="hidden" name="action2" value="upload"/>
                    <input type="file" name="upload"/>
                    <button>Upload</button>
                </form>
                <table border="1">
                    <tr><th>Time</th><th>Duration (ms)</th><th>Request</th><th>Links</th></tr>
                    <xsl:for-each select="captured/trace">
                        <tr>
                            <td><xsl:value-of select="timestamp"/></td>
                            <td><xsl:value-of select="duration"/></td>
                            <td><xsl:value-of select="request"/><xsl:if test="imported"> (imported)</xsl:if></td>
                            <td>
                                <a href="{$base}/viewTrace/{hash}">view</a>
                                <xsl:if test="not(imported)"><xsl:text> </xsl:text><a href="{$base}/saveTrace/{hash}">save</a></xsl:if>
                                <xsl:text> </xsl:text><a href="{$base}/deleteTrace/{hash}">delete</a>
                            </td>
                        </tr>
                    </xsl:for-each>
                </table>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
