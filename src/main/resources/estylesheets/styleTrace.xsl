<?xml version="1.0" encoding="UTF-8"?>
<!-- The trace tree, rooted at $request when given; mode callstack: the chain from the root to $request;
     mode subrequests: the direct subrequests of a detail document. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" omit-xml-declaration="yes" media-type="text/html"/>
    <xsl:param name="request"/>
    <xsl:param name="mode"/>
    <xsl:variable name="base">/tools/ae/view/visualizer</xsl:variable>
    <xsl:variable name="hash" select="/*/hash"/>

    <xsl:template match="/">
        <xsl:choose>
            <xsl:when test="$mode = 'subrequests'">
                <ul><xsl:for-each select="/detail/trace/trace"><li><xsl:apply-templates select="." mode="line"/></li></xsl:for-each></ul>
            </xsl:when>
            <xsl:otherwise>
                <html>
                    <head><title>Trace <xsl:value-of select="$hash"/></title></head>
                    <body>
                        <p><a href="{$base}">Traces</a> / <a href="{$base}/viewTrace/{$hash}">Trace <xsl:value-of select="$hash"/></a></p>
                        <p>Transport <xsl:value-of select="/capture/trace/endpointShort"/>: <xsl:value-of select="/capture/trace/resctx/context"/></p>
                        <xsl:choose>
                            <xsl:when test="$mode = 'callstack'">
                                <h1>Call stack of request <xsl:value-of select="$request"/></h1>
                                <ol>
                                    <xsl:for-each select="//trace[index = $request]/ancestor-or-self::trace[index]">
                                        <li><xsl:apply-templates select="." mode="line"/></li>
                                    </xsl:for-each>
                                </ol>
                            </xsl:when>
                            <xsl:when test="$request != ''">
                                <ul><xsl:apply-templates select="//trace[index = $request]"/></ul>
                            </xsl:when>
                            <xsl:otherwise>
                                <ul><xsl:apply-templates select="/capture/trace/trace"/></ul>
                            </xsl:otherwise>
                        </xsl:choose>
                    </body>
                </html>
            </xsl:otherwise>
        </xsl:choose>
    </xsl:template>

    <xsl:template match="trace">
        <li>
            <xsl:apply-templates select="." mode="line"/>
            <xsl:if test="trace"><ul><xsl:apply-templates select="trace"/></ul></xsl:if>
        </li>
    </xsl:template>

    <xsl:template match="trace" mode="line">
        <xsl:value-of select="index"/>: <a href="{$base}/viewRequest/{$hash}/{index}"><xsl:value-of select="identifier"/></a>
        <xsl:text> </xsl:text><xsl:value-of select="verb"/>
        <xsl:text> </xsl:text><xsl:value-of select="endpointShort"/>
        <xsl:if test="cached"> (cached)</xsl:if>
        <xsl:if test="rfe"> (resolution failure)</xsl:if>
        <xsl:text> </xsl:text><xsl:value-of select="responseClassShort"/>
        <xsl:text> [</xsl:text><a href="{$base}/viewResponse/{$hash}/{index}">response</a>
        <xsl:if test="verb = 'SINK' or verb = 'TRANSREPT'">
            <xsl:text> </xsl:text><a href="{$base}/viewPrimary/{$hash}/{index}">primary</a>
        </xsl:if>
        <xsl:text> </xsl:text><a href="{$base}/viewCallstack/{$hash}/{index}">call stack</a>
        <xsl:text> </xsl:text><a href="{$base}/viewTrace/{$hash}/{index}">view from here</a>
        <xsl:text>]</xsl:text>
    </xsl:template>
</xsl:stylesheet>
