<?xml version="1.0" encoding="UTF-8"?>
<!-- A request's detail: its fields, parent, resolution record and the $subrequests list (read with document()). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" omit-xml-declaration="yes" media-type="text/html"/>
    <xsl:param name="subrequests"/>
    <xsl:variable name="base">/tools/ae/view/visualizer</xsl:variable>

    <xsl:template match="/detail">
        <html>
            <head><title>Request <xsl:value-of select="requestIndex"/></title></head>
            <body>
                <p><a href="{$base}">Traces</a> / <a href="{$base}/viewTrace/{hash}">Trace <xsl:value-of select="hash"/></a>: <xsl:value-of select="root"/></p>
                <h1>Request <xsl:value-of select="requestIndex"/>: <xsl:value-of select="trace/identifier"/></h1>
                <table border="1">
                    <xsl:for-each select="trace/*[not(self::trace)]">
                        <tr>
                            <th><xsl:value-of select="name()"/></th>
                            <td><xsl:for-each select="descendant::text()"><div><xsl:value-of select="../@key"/><xsl:if test="../@key">: </xsl:if><xsl:value-of select="."/></div></xsl:for-each></td>
                        </tr>
                    </xsl:for-each>
                </table>
                <h2>Parent</h2>
                <p>
                    <xsl:value-of select="parentEndpoint"/>
                    <xsl:if test="parentRequestIndex">
                        <xsl:text>: </xsl:text><a href="{$base}/viewRequest/{hash}/{parentRequestIndex}"><xsl:value-of select="parentRequestVerb"/><xsl:text> </xsl:text><xsl:value-of select="parentRequestId"/></a>
                    </xsl:if>
                </p>
                <h2>Resolution</h2>
                <ol><xsl:for-each select="resolve/*/*"><li><xsl:value-of select="name()"/>: <xsl:value-of select="."/></li></xsl:for-each></ol>
                <h2>Subrequests</h2>
                <xsl:copy-of select="document($subrequests)"/>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
